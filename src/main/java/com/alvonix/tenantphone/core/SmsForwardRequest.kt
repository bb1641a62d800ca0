package com.alvonix.tenantphone.core

/**
 * One received SMS to forward. [smsId] is the appliance's dedup key, so it
 * must stay the same across retries.
 */
data class SmsForwardRequest(
    val smsId: String,
    val sender: String,
    val body: String,
    val receivedAtEpochMs: Long,
    /**
     * The appliance origin (e.g. `https://shop-a.example`) of the shop this
     * message must reach, captured when the message is enqueued.
     *
     * null = routing could not be decided at enqueue; the message is held until
     * it is re-stamped onto a shop.
     */
    val origin: String? = null,
    /** The subscription (SIM) that received the message, if known. */
    val subscriptionId: Int? = null,
)
