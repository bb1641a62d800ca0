/*
 * Turns the server's setup snapshot and its Telegram and withdrawal state strings into UI modes.
 * It also decides whether to keep polling, whether the operator must tap something, which recovery
 * action to offer and whether an incoming snapshot revision should replace the held one. Every
 * function is pure and stateless: callers pass in the snapshot, loading and error flags, revisions
 * or HTTP status. The polling sets and the operator-action check reuse the same state strings as
 * the mode mappers, so a new state has to be added to each of them.
 */
package com.alvonix.tenantphone.app

import java.net.HttpURLConnection
import java.time.OffsetDateTime

object SetupUiProjector {
    fun screenMode(
        snapshot: SetupConnectionsSnapshot?,
        loading: Boolean,
        networkError: Boolean,
    ): SetupScreenMode = when {
        // Order matters here. Loading wins over a network error, and both win over a missing or
        // empty snapshot, so a stale snapshot is not shown while a reload runs.
        loading -> SetupScreenMode.LOADING
        networkError -> SetupScreenMode.NETWORK_ERROR
        snapshot == null || snapshot.isEmpty -> SetupScreenMode.EMPTY
        else -> SetupScreenMode.CONTENT
    }

    /**
     * The empty string maps to EMPTY. Any unknown state falls through to ATTENTION rather than
     * failing.
     */
    fun telegramMode(state: String): TelegramUiMode = when (state) {
        "being_prepared" -> TelegramUiMode.PREPARING
        "not_connected" -> TelegramUiMode.NOT_CONNECTED
        "pairing" -> TelegramUiMode.WAITING_FOR_PHRASE
        "checking_group", "verifying_writer", "verifying_reader" -> TelegramUiMode.CHECKING
        "waiting_for_staged_ack", "waiting_for_committed_ack" -> TelegramUiMode.WAITING_FOR_PHONE
        "ready" -> TelegramUiMode.CONNECTED
        "needs_attention" -> TelegramUiMode.ATTENTION
        "" -> TelegramUiMode.EMPTY
        else -> TelegramUiMode.ATTENTION
    }

    /**
     * otpExpired only matters for "code_required": ("code_required", true) gives CODE_EXPIRED,
     * while ("ready", true) still gives READY.
     */
    fun withdrawalMode(
        state: String,
        otpExpired: Boolean,
    ): WithdrawalUiMode = when (state) {
        "unprepared" -> WithdrawalUiMode.PREPARING
        "reserving" -> WithdrawalUiMode.ASSIGNING
        "selectable" -> WithdrawalUiMode.CHOOSE_WORKER
        "route_acknowledged" -> WithdrawalUiMode.READY_TO_LOGIN
        "login_queued", "login_running", "login_verified", "verifying", "activating" -> WithdrawalUiMode.VERIFYING
        "code_required" -> if (otpExpired) WithdrawalUiMode.CODE_EXPIRED else WithdrawalUiMode.CODE_REQUIRED
        "ready" -> WithdrawalUiMode.READY
        "releasing" -> WithdrawalUiMode.RELEASING
        "needs_attention" -> WithdrawalUiMode.ATTENTION
        "" -> WithdrawalUiMode.EMPTY
        else -> WithdrawalUiMode.ATTENTION
    }

    /**
     * Keeps polling in four cases: while either side is in a transitional state, while a ready
     * withdrawal still carries an error code, or while a worker must be chosen but none is online.
     * For example, "selectable" with every eligible worker offline returns true, so the list
     * refreshes.
     */
    fun shouldPoll(snapshot: SetupConnectionsSnapshot): Boolean =
        snapshot.telegram.state in TELEGRAM_POLLING_STATES ||
            snapshot.withdrawal.state in WITHDRAWAL_POLLING_STATES ||
            (snapshot.withdrawal.state == "ready" && !snapshot.withdrawal.errorCode.isNullOrBlank()) ||
            (snapshot.withdrawal.state == "selectable" && snapshot.eligibleWorkers.none { it.online })

    fun requiresOperatorAction(snapshot: SetupConnectionsSnapshot): Boolean {
        // Goes through telegramMode, so unknown states, which map to ATTENTION, also count as
        // needing a tap.
        val telegramNeedsTap = when (telegramMode(snapshot.telegram.state)) {
            TelegramUiMode.NOT_CONNECTED,
            TelegramUiMode.WAITING_FOR_PHRASE,
            TelegramUiMode.ATTENTION,
            -> true
            else -> false
        }
        // otpExpired is fixed to false, so "code_required" always counts as needing a tap here.
        val withdrawalNeedsTap = when (withdrawalMode(snapshot.withdrawal.state, otpExpired = false)) {
            // Choosing a worker only needs a tap when one is online; otherwise shouldPoll keeps
            // waiting for one.
            WithdrawalUiMode.CHOOSE_WORKER -> snapshot.eligibleWorkers.any { it.online }
            WithdrawalUiMode.READY_TO_LOGIN,
            WithdrawalUiMode.CODE_REQUIRED,
            WithdrawalUiMode.ATTENTION,
            -> true
            else -> false
        }
        return telegramNeedsTap || withdrawalNeedsTap
    }

    /**
     * null and "" mean nothing blocks release. Any other unlisted code, for example "x", is
     * treated as SETUP_FINISHING.
     */
    fun releaseBlockedReason(errorCode: String?): ReleaseBlockReason? = when (errorCode) {
        null, "" -> null
        "withdrawal_in_flight", "release_in_flight", "action_in_flight" ->
            ReleaseBlockReason.CURRENT_WORK
        "worker_offline", "worker_stale" -> ReleaseBlockReason.WORKER_OFFLINE
        else -> ReleaseBlockReason.SETUP_FINISHING
    }

    /**
     * Equal revisions are accepted. With current 5, incoming 5 gives true and incoming 4 gives
     * false. A null current accepts anything.
     */
    fun shouldAcceptRevision(current: Long?, incoming: Long): Boolean =
        current == null || incoming >= current

    fun eligibleWorkers(
        workers: List<EligibleWithdrawalWorker>,
        walletType: String?,
    ): List<EligibleWithdrawalWorker> {
        // A null or unlisted wallet type yields no workers. Otherwise a worker must be online and
        // on the matching rail.
        if (walletType !in setOf("telebirr", "ebirr")) return emptyList()
        return workers.filter { it.online && it.rail == walletType }
    }

    /**
     * True only when the text parses as a date-time with a UTC offset. Null or unparsable text
     * gives false, because the parse error is caught.
     */
    fun deadlineIsUsable(value: String?): Boolean =
        value?.let { runCatching { OffsetDateTime.parse(it) }.isSuccess } == true

    /**
     * Expired or ambiguous pairing restarts pairing, and failed group, writer or reader checks
     * rerun the check. Null and every other code offer no action.
     */
    fun telegramRecoveryAction(errorCode: String?): SetupAction? = when (errorCode) {
        null -> null
        "pairing_expired", "setup_step_expired", "telegram_group_ambiguous" ->
            SetupAction.TELEGRAM_PAIR_START
        "telegram_group_not_found", "group_check_failed", "telegram_writer_verification_failed",
        "writer_check_failed", "telegram_reader_verification_failed", "reader_check_failed" ->
            SetupAction.TELEGRAM_PAIR_CHECK
        else -> null
    }

    /**
     * An interrupted or in-flight release retries the release, and expired codes, logouts and
     * login failures restart the login. Any other code offers nothing.
     */
    fun withdrawalRecoveryAction(errorCode: String?): SetupAction? = when (errorCode) {
        null -> null
        "release_interrupted", "release_in_flight" -> SetupAction.WITHDRAWAL_RELEASE
        "otp_expired", "worker_otp_expired", "withdrawal_worker_logged_out",
        "worker_logged_out", "provider_login_expired", "worker_login_failed",
        "worker_account_not_ready", "worker_account_invalid", "worker_login_unavailable" ->
            SetupAction.WITHDRAWAL_LOGIN_START
        else -> null
    }

    /**
     * 401 and 403 are treated alike, and a null status is not a failure.
     */
    fun isAuthenticationFailure(status: Int?): Boolean =
        status == HttpURLConnection.HTTP_UNAUTHORIZED ||
            status == HttpURLConnection.HTTP_FORBIDDEN

    /**
     * "pairing" is left out because it waits on the operator's phrase rather than on the server.
     */
    internal val TELEGRAM_POLLING_STATES = setOf(
        "being_prepared", "checking_group", "verifying_writer",
        "verifying_reader", "waiting_for_staged_ack", "waiting_for_committed_ack",
    )

    /**
     * Includes "code_required", so polling continues while the operator is asked for a code.
     * "selectable" and "ready" are polled only under the extra conditions in shouldPoll.
     */
    internal val WITHDRAWAL_POLLING_STATES = setOf(
        "unprepared", "reserving",
        "login_queued", "login_running", "code_required",
        "login_verified", "verifying", "activating", "releasing",
    )
}
