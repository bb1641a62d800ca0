/*
 * Checks how SetupUiProjector turns a setup connections snapshot into UI decisions: the screen
 * mode, the Telegram and withdrawal modes, whether to poll, whether the operator must act, and
 * which workers are eligible. It also checks how error codes map to block reasons and recovery
 * actions, and the revision and deadline checks. A shared builder fixes every snapshot field
 * except the two state strings, the eligible workers and the withdrawal error, so each assertion
 * changes only the input it is about. Each projector call depends only on its arguments, and no
 * state carries over between tests.
 */
package com.alvonix.tenantphone.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupUiProjectorTest {
    /**
     * The two workers differ in both wallet and online flag, so filtering for the first worker's
     * wallet keeps only that worker, whichever difference excludes the other.
     */
    private val online = EligibleWithdrawalWorker("w1", "Worker 1", "telebirr", online = true)
    private val offline = EligibleWithdrawalWorker("w2", "Worker 2", "ebirr", online = false)

    /**
     * Revision is always 4 and the withdrawal wallet always matches the online worker's wallet.
     * Every other Telegram and withdrawal field is null unless it is passed in.
     */
    private fun snapshot(telegram: String, withdrawal: String, workers: List<EligibleWithdrawalWorker> = emptyList(),
                         withdrawalError: String? = null) = SetupConnectionsSnapshot(
        revision = 4,
        telegram = TelegramConnectionState(telegram, null, null, null, null, null, null),
        withdrawal = WithdrawalConnectionState(withdrawal, "telebirr", null, null, null, null, withdrawalError),
        eligibleWorkers = workers,
    )

    @Test
    fun aSnapshotProjectsToScreenModesAndActions() {
        // Telegram pairing plus withdrawal selectable, with one online eligible worker, gives
        // content, waiting-for-phrase and choose-worker. The operator is asked to act, and polling
        // stops.
        val current = snapshot("pairing", "selectable", listOf(online, offline))
        assertEquals(SetupScreenMode.CONTENT, SetupUiProjector.screenMode(current, loading = false, networkError = false))
        assertEquals(TelegramUiMode.WAITING_FOR_PHRASE, SetupUiProjector.telegramMode(current.telegram.state))
        assertEquals(WithdrawalUiMode.CHOOSE_WORKER, SetupUiProjector.withdrawalMode(current.withdrawal.state, false))
        assertTrue(SetupUiProjector.requiresOperatorAction(current))
        assertFalse(SetupUiProjector.shouldPoll(current))
        assertEquals(listOf(online), SetupUiProjector.eligibleWorkers(current.eligibleWorkers, "telebirr"))
    }

    @Test
    fun loadingBeatsErrorsAndEmptyBeatsContent() {
        val empty = snapshot("", "")
        // Loading wins even when a network error is also flagged and the snapshot is blank.
        assertEquals(SetupScreenMode.LOADING, SetupUiProjector.screenMode(empty, loading = true, networkError = true))
        // With no snapshot, a network error shows the error screen. Without one, a null snapshot
        // and a snapshot of blank states both project to EMPTY.
        assertEquals(SetupScreenMode.NETWORK_ERROR, SetupUiProjector.screenMode(null, false, networkError = true))
        assertEquals(SetupScreenMode.EMPTY, SetupUiProjector.screenMode(empty, false, false))
        assertEquals(SetupScreenMode.EMPTY, SetupUiProjector.screenMode(null, false, false))
        // An unrecognised Telegram state falls back to ATTENTION instead of failing.
        assertEquals(TelegramUiMode.ATTENTION, SetupUiProjector.telegramMode("something_new"))
        // The otpExpired flag turns code_required into CODE_EXPIRED, and a blank withdrawal state
        // projects to EMPTY.
        assertEquals(WithdrawalUiMode.CODE_EXPIRED, SetupUiProjector.withdrawalMode("code_required", otpExpired = true))
        assertEquals(WithdrawalUiMode.EMPTY, SetupUiProjector.withdrawalMode("", false))
    }

    @Test
    fun pollingAndTapsFollowTheWorkersAndErrors() {
        // When selectable has only an offline worker, the projector keeps polling and does not ask
        // the operator to act, unlike the online-worker case above.
        assertTrue(SetupUiProjector.shouldPoll(snapshot("ready", "selectable", listOf(offline))))
        assertFalse(SetupUiProjector.requiresOperatorAction(snapshot("ready", "selectable", listOf(offline))))
        // A withdrawal error keeps polling even when both states are ready. Two ready states with
        // no error stop polling, and a Telegram state of verifying_writer polls again.
        assertTrue(SetupUiProjector.shouldPoll(snapshot("ready", "ready", withdrawalError = "worker_offline")))
        assertFalse(SetupUiProjector.shouldPoll(snapshot("ready", "ready")))
        assertTrue(SetupUiProjector.shouldPoll(snapshot("verifying_writer", "ready")))
        // code_required needs the operator, while login_running does not.
        assertTrue(SetupUiProjector.requiresOperatorAction(snapshot("ready", "code_required")))
        assertFalse(SetupUiProjector.requiresOperatorAction(snapshot("ready", "login_running")))
        // A null wallet yields no eligible workers, even when the only worker is online.
        assertTrue(SetupUiProjector.eligibleWorkers(listOf(online), null).isEmpty())
    }

    @Test
    fun errorCodesMapToReasonsAndRecoveries() {
        // A blank code gives no block reason, and unknown codes fall back to SETUP_FINISHING.
        assertNull(SetupUiProjector.releaseBlockedReason(""))
        assertEquals(ReleaseBlockReason.CURRENT_WORK, SetupUiProjector.releaseBlockedReason("release_in_flight"))
        assertEquals(ReleaseBlockReason.WORKER_OFFLINE, SetupUiProjector.releaseBlockedReason("worker_stale"))
        assertEquals(ReleaseBlockReason.SETUP_FINISHING, SetupUiProjector.releaseBlockedReason("other"))
        // Expired pairing restarts pairing, a failed reader check re-checks it, and unknown codes
        // have no recovery action.
        assertEquals(SetupAction.TELEGRAM_PAIR_START, SetupUiProjector.telegramRecoveryAction("pairing_expired"))
        assertEquals(SetupAction.TELEGRAM_PAIR_CHECK, SetupUiProjector.telegramRecoveryAction("reader_check_failed"))
        assertNull(SetupUiProjector.telegramRecoveryAction("other"))
        assertEquals(SetupAction.WITHDRAWAL_RELEASE, SetupUiProjector.withdrawalRecoveryAction("release_interrupted"))
        assertEquals(SetupAction.WITHDRAWAL_LOGIN_START, SetupUiProjector.withdrawalRecoveryAction("otp_expired"))
        // Status 403 counts as an authentication failure, and a missing status does not.
        assertTrue(SetupUiProjector.isAuthenticationFailure(403))
        assertFalse(SetupUiProjector.isAuthenticationFailure(null))
        // An equal revision is accepted and a lower one is refused. A deadline is usable only when
        // it carries an explicit UTC offset.
        assertTrue(SetupUiProjector.shouldAcceptRevision(5, 5))
        assertFalse(SetupUiProjector.shouldAcceptRevision(5, 4))
        assertTrue(SetupUiProjector.deadlineIsUsable("2026-01-01T00:00:00+03:00"))
        assertFalse(SetupUiProjector.deadlineIsUsable("2026-01-01T00:00:00"))
    }
}
