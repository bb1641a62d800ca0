package com.alvonix.tenantphone.core

/**
 * Durable FIFO store for the SMS waiting to be forwarded to an appliance.
 */
interface SmsOutbox {
    /** Persist at the tail if the sms_id isn't already present. true = enqueued. */
    fun enqueue(item: SmsForwardRequest): Boolean
    fun hasSeen(smsId: String): Boolean

    /** Oldest-first snapshot of pending items. */
    fun pending(): List<SmsForwardRequest>

    /** Remove a delivered item from the queue. */
    fun markDelivered(smsId: String)

    /** Remove from the queue and exclude from future drains (poison message). */
    fun quarantine(smsId: String)

    /** Re-stamp a held message onto [origin]. The default does nothing. */
    fun restamp(smsId: String, origin: String) {}

    /** Drop every pending message stamped for [origin], via [markDelivered]. */
    fun removeOrigin(origin: String) {
        // The matching items are dropped through markDelivered, so none of them counts as
        // quarantined.
        pending().filter { it.origin == origin }.forEach { markDelivered(it.smsId) }
    }

    /**
     * The returned count includes this failure, and SmsForwarder compares it against MAX_ATTEMPTS.
     */
    fun recordFailure(smsId: String): Int   // returns the new attempt count
    fun quarantinedCount(): Int

    /** Remove everything from the outbox. */
    fun clear()
}
