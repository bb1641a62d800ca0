package com.alvonix.tenantphone.core

/** One received SMS; [subscriptionId] is the SIM that received it, if known. */
data class SmsMessage(
    val smsId: String,
    val sender: String,
    val body: String,
    val receivedAtEpochMs: Long,
    val subscriptionId: Int?,
)
