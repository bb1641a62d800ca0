/*
 * Drives a device through setup. It resolves a management ID, then files or resumes a signup
 * through the gateway and maps remote signup states to snapshots. It relays account input and
 * login-challenge answers, and finally binds the phone to the tenant appliance and stores the
 * resulting tokens. Every public method is synchronized on the coordinator, and the two pending
 * account-input fields are its own mutable state, while durable progress lives in the ledger, the
 * recovery store and the token store. Refresh and continueSetup call each other: refresh falls
 * back to continueSetup when no signup is filed, and continueSetup hands over to refresh once one
 * is.
 */
package com.alvonix.tenantphone.core

import java.net.URI
import java.security.MessageDigest
import java.util.UUID

/**
 * The two generator parameters default to a random UUID and SignupClient.newSecret(), so passing
 * other functions makes credential ids and candidate tokens predictable.
 */
class SetupCoordinator(
    private val brain: MobileSetupGateway,
    private val ledger: SignupLedger,
    private val recovery: SetupRecoveryStore,
    private val appliance: ApplianceApi,
    private val tokenStore: TokenStore,
    private val appInstallId: String,
    private val appVersion: String,
    private val deviceLabel: String,
    private val newCredentialId: () -> String = { UUID.randomUUID().toString() },
    private val newCandidateToken: () -> String = { SignupClient.newSecret() },
) {
    // The register lambda captures the install id and app version, so the filer only supplies the
    // signup, the management ID and the mobile submission.
    private val filer = SignupFiler(
        ledger,
        { signup, managementId, mobileSubmission ->
            brain.register(
                signup,
                appInstallId,
                appVersion,
                managementId,
                mobileSubmission,
            )
        },
    )

    // Together with the fingerprint below, this holds the request id of an account-input send
    // whose follow-up status read has not yet succeeded.
    private var pendingAccountInputRequestId: String? = null
    private var pendingAccountInputFingerprint: String? = null

    @Synchronized
    fun continueSetup(managementId: String? = null): SetupSnapshot {
        // A blank argument counts as absent, so "  " falls back to the stored ID, and with neither
        // present the method returns ManagementIdRequired without any remote call.
        val requestedManagementId = managementId?.trim()?.takeIf { value -> value.isNotEmpty() }
        val managementIdAtBoundary = requestedManagementId
            ?: recovery.managementId()
                ?.trim()
                ?.takeIf { value -> value.isNotEmpty() }
            ?: return SetupSnapshot.ManagementIdRequired
        // The ID is persisted before any remote call, so finishPhoneBindingOnce can still recover
        // it from the recovery store later.
        if (!recovery.saveManagementId(managementIdAtBoundary)) {
            throw IllegalStateException("Management ID could not be saved")
        }

        if (ledger.load() != null) {
            // A filed local signup takes precedence over the remote continue status.
            return refresh()
        }

        val continuation = brain.continueStatus(managementIdAtBoundary)
        return when (continuation.status) {
            // Only the host of the validated origin is kept, because URI.host drops the scheme,
            // port and path.
            ContinueSetupStatus.Ready -> SetupSnapshot.Current(
                SignupState.Ready(
                    URI(validatedTenantOrigin(continuation.operatorUrl)).host,
                    managementIdAtBoundary,
                ),
            )
            ContinueSetupStatus.Unavailable -> SetupSnapshot.Unavailable
            ContinueSetupStatus.ContinueAvailable -> {
                // Continuing passes allowAlternate = true, whereas startNewShop files the same way
                // with false.
                val registered = filer.file(managementIdAtBoundary, allowAlternate = true)
                snapshotFor(registered.signup, registered.state)
            }
        }
    }

    @Synchronized
    fun startNewShop(managementId: String): SetupSnapshot {
        val trimmed = managementId.trim()
        // Unlike continueSetup, a blank ID here throws IllegalArgumentException instead of
        // returning ManagementIdRequired.
        require(trimmed.isNotEmpty()) { "Management ID is required" }
        check(recovery.saveManagementId(trimmed)) { "Management ID could not be saved" }
        val registered = filer.file(trimmed, allowAlternate = false)
        return snapshotFor(registered.signup, registered.state)
    }

    @Synchronized
    fun refresh(): SetupSnapshot {
        // With no filed signup, a pending binding means registration already finished, so the
        // binding step is reported. continueSetup only calls back into refresh when the ledger
        // holds a signup, so this does not loop while the ledger stays empty.
        val current = ledger.load() ?: return when {
            recovery.pendingPhoneBinding() != null ->
                SetupSnapshot.Current(SignupState.PhoneBindingRequired)
            else -> continueSetup()
        }
        return try {
            val state = brain.status(current.signup)
            snapshotFor(current.signup, state)
        } catch (error: ApiException) {
            // 401, 403 and 409 are treated as a stale filed registration: its credentials are
            // cleared and setup restarts from the management ID, while every other error
            // propagates.
            if (error.httpStatus !in setOf(401, 403, 409)) throw error
            check(recovery.clearRegistrationCredentials()) {
                "stale registration could not be cleared"
            }
            continueSetup()
        }
    }

    @Synchronized
    fun submitAccountInput(
        managementPassword: String,
        reddyUsername: String,
        expectedReceiverName: String,
        walletPhone: String,
        walletType: WalletType,
        requestId: String? = null,
    ): SetupSnapshot {
        val current = ledger.load()?.signup ?: error("no setup registration")
        // Fields are joined with NUL before hashing, so ("ab", "c") and ("a", "bc") give different
        // digests, and the result is 64 hex characters, which keeps the password out of the stored
        // fields.
        val fingerprint = listOf(
            managementPassword,
            reddyUsername,
            expectedReceiverName,
            walletPhone,
            walletType.wireValue,
        ).joinToString("\u0000").toByteArray(Charsets.UTF_8).let { bytes ->
            MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString("") { byte -> "%02x".format(byte) }
        }
        // A pending request id is reused only when the same input is sent again.
        val resolvedRequestId = requestId
            ?: pendingAccountInputRequestId?.takeIf { pendingAccountInputFingerprint == fingerprint }
            ?: UUID.randomUUID().toString()
        // The id is stored before sending, so if the send or the status read throws, a retry with
        // identical input reuses it. An explicit requestId always wins and is stored as well.
        pendingAccountInputRequestId = resolvedRequestId
        pendingAccountInputFingerprint = fingerprint

        brain.sendAccountInput(
            signupSession = current,
            managementPassword = managementPassword,
            reddyUsername = reddyUsername,
            expectedReceiverName = expectedReceiverName,
            walletPhone = walletPhone,
            walletType = walletType,
            requestId = resolvedRequestId,
        )
        // The pending id is dropped only after the status read succeeds, so a failure here leaves
        // it in place for the retry.
        return brain.status(current).also {
            pendingAccountInputRequestId = null
            pendingAccountInputFingerprint = null
        }.let { state -> snapshotFor(current, state) }
    }

    @Synchronized
    fun submitChallengeAnswer(
        challenge: MobileLoginChallenge,
        answer: String,
    ): ChallengeSubmission {
        val current = ledger.load()?.signup ?: error("no setup registration")
        return try {
            brain.answerLoginChallenge(current, challenge, answer)
            ChallengeSubmission.WaitingForWorker
        } catch (error: ApiException) {
            // When the answer call fails, the gateway's current challenge is read to decide
            // whether the answer actually landed.
            val confirmed = brain.loginChallenge(current)
            // The visible challenge counts as the one answered only when the attempt generation,
            // challenge generation, delivery id and source id all match, and otherwise it becomes
            // null.
            val confirmedChallenge = confirmed.challenge?.takeIf { visible ->
                confirmed.attemptGeneration == challenge.attemptGeneration &&
                    visible.challengeGeneration == challenge.challengeGeneration &&
                    visible.mobileDeliveryId == challenge.mobileDeliveryId &&
                    visible.sourceChallengeId == challenge.sourceChallengeId
            }
            when {
                // An answer already recorded for this exact challenge is treated as a successful
                // submission.
                confirmedChallenge?.status == "answer_ready" ->
                    ChallengeSubmission.WaitingForWorker
                // The re-entry flag is honoured even when the visible challenge did not match.
                confirmed.answerReentryRequired -> ChallengeSubmission.WaitForChallenge
                confirmedChallenge != null -> ChallengeSubmission.RetryAnswer
                else -> throw error
            }
        }
    }

    @Synchronized
    fun finishPhoneBinding(): SetupSnapshot {
        return finishPhoneBindingAttempt(allowReplacementStart = true)
    }

    // A 410 response means the binding expired, so it is cleared and setup refreshed. A 401, 403
    // or 409 clears it and retries once with allowReplacementStart = false, so a second such
    // failure propagates and the recursion is at most two deep.
    private fun finishPhoneBindingAttempt(allowReplacementStart: Boolean): SetupSnapshot {
        return try {
            finishPhoneBindingOnce()
        } catch (error: ApiException) {
            when (error.httpStatus) {
                410 -> {
                    check(recovery.clearPendingPhoneBinding()) {
                        "expired phone connection could not be cleared"
                    }
                    refresh()
                }
                401, 403, 409 -> when {
                    allowReplacementStart -> {
                        check(recovery.clearPendingPhoneBinding()) {
                            "expired phone connection could not be cleared"
                        }
                        finishPhoneBindingAttempt(allowReplacementStart = false)
                    }
                    else -> throw error
                }
                else -> throw error
            }
        }
    }

    private fun finishPhoneBindingOnce(): SetupSnapshot {
        val current = ledger.load()
        // A persisted binding is resumed as is. Otherwise a completion is issued and saved at
        // stage Issued before any appliance call.
        var pending = recovery.pendingPhoneBinding() ?: run {
            val signup = current?.signup ?: error("no setup registration")
            val completion = brain.issueCompletion(signup)
            // The result is discarded, because the call only serves to throw on an invalid address
            // before anything is saved.
            validatedTenantOrigin(completion.operatorUrl)
            PendingPhoneBinding(
                completion = completion,
                credentialId = newCredentialId(),
                candidateToken = newCandidateToken(),
                deviceLabel = deviceLabel,
                stage = PhoneBindingStage.Issued,
            ).also { issued ->
                check(recovery.savePendingPhoneBinding(issued)) {
                    "phone connection could not be saved"
                }
            }
        }
        val origin = validatedTenantOrigin(pending.completion.operatorUrl)

        // Only an Issued binding runs prepare and verify, so a Verified one resumes directly at
        // confirmation with the same credential and token.
        if (pending.stage == PhoneBindingStage.Issued) {
            appliance.preparePhoneBinding(
                applianceOrigin = origin,
                completion = pending.completion,
                credentialId = pending.credentialId,
                candidateToken = pending.candidateToken,
                deviceLabel = pending.deviceLabel,
            )
            val smsConfig = appliance.verifyPhoneBinding(
                applianceOrigin = origin,
                binding = pending.completion.binding,
                credentialId = pending.credentialId,
                candidateToken = pending.candidateToken,
            )
            require(smsConfig.smsIngestUrl == "$origin/api/sms/ingest") {
                "tenant returned an invalid SMS address"
            }
            pending = pending.copy(
                stage = PhoneBindingStage.Verified,
                smsIngestUrl = smsConfig.smsIngestUrl,
                smsIngestSecret = smsConfig.smsIngestSecret,
            )
            check(recovery.savePendingPhoneBinding(pending)) {
                "verified phone connection could not be saved"
            }
        }

        // Reading back and comparing with the in-memory record covers both a freshly verified
        // binding and a resumed one, and it also requires a non-blank ingest secret.
        val verified = recovery.pendingPhoneBinding()
            ?: error("verified phone connection was lost")
        check(verified == pending && !verified.smsIngestSecret.isNullOrBlank()) {
            "verified phone connection was not durably read back"
        }
        // If the confirmation call fails, a reachable status with the candidate token counts as confirmed.
        val activeOrigin = try {
            appliance.confirmPhoneBinding(
                applianceOrigin = origin,
                binding = pending.completion.binding,
                credentialId = pending.credentialId,
                candidateToken = pending.candidateToken,
            )
        } catch (error: ApiException) {
            // The status result is ignored. If it succeeds with the candidate token, the local
            // origin is used, and if it fails, the original confirmation error is rethrown.
            runCatching { appliance.status(origin, pending.candidateToken) }
                .getOrElse { throw error }
            origin
        }
        // The origin the appliance reports must normalize to the one the binding was issued for.
        check(validatedTenantOrigin(activeOrigin) == origin) {
            "tenant address changed during phone connection"
        }

        tokenStore.saveAppliance(
            serverUrl = origin,
            applianceToken = pending.candidateToken,
            ingestSecret = requireNotNull(pending.smsIngestSecret),
        )
        check(
            tokenStore.applianceOrigin == origin &&
                tokenStore.applianceToken == pending.candidateToken &&
                tokenStore.ingestSecret == pending.smsIngestSecret,
        ) { "active phone connection was not read back" }

        // The ledger's management ID is preferred, with the recovery store as fallback when no
        // signup is filed.
        val managementId = current?.managementId
            ?: recovery.managementId()
            ?: error("saved Management ID was lost")
        tokenStore.saveManagementUserId(managementId)
        check(recovery.clearRegistrationCredentials()) {
            "completed registration could not be cleared"
        }
        // The pending binding is cleared last, so its record survives until every earlier step has
        // succeeded.
        check(recovery.clearPendingPhoneBinding()) {
            "completed phone connection could not be cleared"
        }
        return SetupSnapshot.Running(origin, managementId)
    }

    private fun snapshotFor(
        signup: FiledSignup,
        state: SignupState,
    ): SetupSnapshot {
        // A pending binding stays relevant only while the remote state is Ready or
        // PhoneBindingRequired. Any other state makes it stale, so it is cleared and the
        // registration state is shown instead.
        if (recovery.pendingPhoneBinding() != null) {
            return if (
                state == SignupState.PhoneBindingRequired ||
                state is SignupState.Ready
            ) {
                SetupSnapshot.Current(SignupState.PhoneBindingRequired)
            } else {
                check(recovery.clearPendingPhoneBinding()) {
                    "stale phone connection could not be cleared"
                }
                snapshotForRegistration(signup, state)
            }
        }
        return snapshotForRegistration(signup, state)
    }

    private fun snapshotForRegistration(
        signup: FiledSignup,
        state: SignupState,
    ): SetupSnapshot {
        // Every state except ChallengeRequired passes through unchanged.
        if (state != SignupState.ChallengeRequired) return SetupSnapshot.Current(state)

        val snapshot = try {
            brain.loginChallenge(signup)
        } catch (error: ApiException) {
            // A 403 from the challenge read is treated as no visible challenge.
            if (error.httpStatus != 403) throw error
            null
        }
        if (snapshot?.challenge == null) {
            // Without a challenge, a fresh status is returned as is, even if it still says
            // ChallengeRequired.
            return SetupSnapshot.Current(brain.status(signup))
        }
        // An answer already handed over shows as Connecting instead of asking again.
        if (snapshot.challenge?.status == "answer_ready") {
            return SetupSnapshot.Current(SignupState.Connecting)
        }
        return SetupSnapshot.Current(
            state = state,
            challenge = snapshot.challenge,
            answerReentryRequired = snapshot.answerReentryRequired,
        )
    }

    // A null or blank origin throws IllegalArgumentException, so callers either get a non-blank
    // origin or stop.
    private fun validatedTenantOrigin(value: String?): String =
        value?.let { TenantOrigin.originFromLink(it) }
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Brain returned an invalid tenant address")
}
