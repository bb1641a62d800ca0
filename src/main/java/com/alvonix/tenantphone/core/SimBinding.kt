package com.alvonix.tenantphone.core

/** The SIM a shop account is bound to, as it was when bound. */
data class SimBinding(
    val subscriptionId: Int,
    val slotIndex: Int,
    val carrierName: String?,
    val number: String?,
    val boundAtEpochMillis: Long,
)
