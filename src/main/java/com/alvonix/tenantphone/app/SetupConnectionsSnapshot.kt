package com.alvonix.tenantphone.app

/** The appliance's setup connections at one [revision]. */
data class SetupConnectionsSnapshot(
    val revision: Long,
    val telegram: TelegramConnectionState,
    val withdrawal: WithdrawalConnectionState,
    val eligibleWorkers: List<EligibleWithdrawalWorker>,
) {
    /** Nothing is configured yet: no Telegram or withdrawal state and no workers. */
    val isEmpty: Boolean
        get() = telegram.state.isEmpty() && withdrawal.state.isEmpty() && eligibleWorkers.isEmpty()
}
