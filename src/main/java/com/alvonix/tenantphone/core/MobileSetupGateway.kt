package com.alvonix.tenantphone.core

/** The setup service ("brain"). Every failure is an [ApiException]. */
interface MobileSetupGateway {
    data class ContinueSetup(val status: ContinueSetupStatus, val operatorUrl: String?)

    data class ChallengeSnapshot(
        val attemptGeneration: Int,
        val challenge: MobileLoginChallenge?,
        val answerReentryRequired: Boolean,
    )

    fun register(
        signup: FiledSignup,
        appInstallId: String,
        appVersion: String,
        managementId: String,
        continueExisting: Boolean,
    ): SignupState

    fun continueStatus(managementId: String): ContinueSetup
    fun status(signup: FiledSignup): SignupState

    fun sendAccountInput(
        signupSession: FiledSignup,
        managementPassword: String,
        reddyUsername: String,
        expectedReceiverName: String,
        walletPhone: String,
        walletType: WalletType,
        requestId: String,
    )

    fun answerLoginChallenge(signup: FiledSignup, challenge: MobileLoginChallenge, answer: String)
    fun loginChallenge(signup: FiledSignup): ChallengeSnapshot
    fun issueCompletion(signup: FiledSignup): MobileCompletion
}
