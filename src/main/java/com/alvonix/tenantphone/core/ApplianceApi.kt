package com.alvonix.tenantphone.core

/** The shop's own appliance. Every failure is an [ApiException]. */
interface ApplianceApi {
    /** [Health.shopMatch]: true = serving [expectedShopId], false = another shop, null = can't tell. */
    data class Health(val shopMatch: Boolean?)

    /** Where and with which secret the phone forwards SMS once bound. */
    data class SmsConfig(val smsIngestUrl: String, val smsIngestSecret: String)

    fun health(baseUrl: String, expectedShopId: String): Health
    fun login(origin: String, password: String): String
    fun mintDeviceToken(origin: String, sessionToken: String, deviceLabel: String): String
    fun endSession(origin: String, sessionToken: String)
    fun ingestSecret(origin: String, token: String): String
    fun status(origin: String, token: String): ApplianceStatus
    fun submitCaptcha(origin: String, token: String, challengeId: String, answer: String)
    fun submitReddyCode(origin: String, token: String, challengeId: String, answer: String)

    fun preparePhoneBinding(
        applianceOrigin: String,
        completion: MobileCompletion,
        credentialId: String,
        candidateToken: String,
        deviceLabel: String,
    )

    fun verifyPhoneBinding(
        applianceOrigin: String,
        binding: MobileAttemptBinding,
        credentialId: String,
        candidateToken: String,
    ): SmsConfig

    /** Returns the origin now active for the candidate token. */
    fun confirmPhoneBinding(
        applianceOrigin: String,
        binding: MobileAttemptBinding,
        credentialId: String,
        candidateToken: String,
    ): String

    fun forwardSms(origin: String, secret: String, smsId: String, sender: String, body: String, receivedAtEpochMs: Long)
}
