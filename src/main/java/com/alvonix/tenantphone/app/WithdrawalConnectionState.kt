package com.alvonix.tenantphone.app

/** [state] is empty when the appliance reports none. */
data class WithdrawalConnectionState(
    val state: String,
    val walletType: String?,
    val workerId: String?,
    val workerLabel: String?,
    val otpExpiresAt: String?,
    val lastCheckedAt: String?,
    val errorCode: String?,
)
