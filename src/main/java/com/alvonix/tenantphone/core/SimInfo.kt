package com.alvonix.tenantphone.core

/** One live SIM subscription. */
data class SimInfo(
    val subscriptionId: Int,
    val slotIndex: Int,
    val carrierName: String?,
    val number: String?,
)
