package com.alvonix.tenantphone.core

/**
 * On-device SMS forwarding pipeline: payment-sender SMS are queued in the
 * [SmsOutbox] and delivered FIFO to the shop each one was stamped for.
 *
 *  - A message leaves the queue only after the appliance accepted it, or after
 *    it was refused permanently [MAX_ATTEMPTS] times.
 *  - Delivery stops at the first message that fails transiently, so later
 *    messages never overtake it.
 *  - 4xx other than 401/403/408/429 counts as a refusal; every other failure
 *    (no status, 401/403/408/429, anything outside 4xx) is retried later.
 *  - A message stamped for a shop that is no longer paired is quarantined
 *    rather than delivered to another shop.
 */
class SmsForwarder(
    private val appliance: ApplianceApi,
    private val outbox: SmsOutbox,
    private val tokenStore: TokenStore,
    private val logger: Logger = NoopLogger,
    /**
     * The phone's account directory, so enqueue-time routing can pick the right
     * shop. Null = single-shop mode using the origin in [tokenStore].
     */
    private val accounts: AccountDirectory? = null,
) {

    /** Queues a received SMS and, if it was queued, drains the outbox. */
    fun onSmsReceived(sms: SmsMessage) {
        // Duplicates and non-payment senders return false, so they never start a delivery pass.
        if (enqueue(sms)) drain()
    }

    /** Queues [sms] stamped with the origin routed from its subscription. */
    fun enqueue(sms: SmsMessage): Boolean = enqueue(sms, originFor(sms.subscriptionId))

    /**
     * A null resolvedOrigin queues the message as held until something re-stamps it.
     */
    fun enqueue(sms: SmsMessage, resolvedOrigin: String?): Boolean {
        // Only payment-sender messages are ever queued.
        if (!isPaymentSender(sms.sender)) {
            logger.i("sms ${sms.smsId} from ${sms.sender} ignored — not a payment sender")
            return false
        }
        val item = SmsForwardRequest(sms.smsId, sms.sender, sms.body, sms.receivedAtEpochMs,
            origin = resolvedOrigin, subscriptionId = sms.subscriptionId)
        val queued = outbox.enqueue(item)
        if (queued) logger.i("sms ${sms.smsId} from ${sms.sender} queued")
        else logger.i("sms ${sms.smsId} already seen — dropping duplicate")
        return queued
    }

    /** True for the named payment senders, or for [PAYMENT_SENDER] ignoring a leading '+' and zeros. */
    private fun isPaymentSender(sender: String): Boolean {
        val clean = sender.trim()
        if (clean in EBIRR_PAYMENT_SENDERS) return true
        // "+127", "0127" and "+00127" all match, but "1270" does not.
        return clean.trimStart('+').trimStart('0') == PAYMENT_SENDER
    }

    /** Which shop this must reach, from the SIM that received it. null = hold. */
    private fun originFor(subscriptionId: Int?): String? {
        // An empty list covers both a missing directory and one with no accounts.
        val list = accounts?.accounts().orEmpty()
        if (list.isEmpty()) {
            // Single-shop mode: the paired origin, or null (hold) when nothing is paired.
            return tokenStore.applianceOrigin
        }
        // A Legacy route stamps the message now, but rerouteHeld ignores Legacy routes when it
        // re-stamps held messages.
        return when (val route = AccountRouting.route(subscriptionId, list)) {
            is AccountRouting.Route.Forward -> route.account.applianceOrigin
            is AccountRouting.Route.Legacy -> route.account.applianceOrigin
            is AccountRouting.Route.Hold -> {
                logger.w("sms held — ${route.reason}")
                null
            }
        }
    }

    /**
     * Re-stamps held messages (origin null) whose subscription now routes to a
     * shop. Returns how many were re-stamped.
     */
    fun rerouteHeld(): Int {
        val list = accounts?.accounts().orEmpty()
        if (list.isEmpty()) return 0
        var repaired = 0
        for (item in outbox.pending()) {
            if (item.origin != null) continue
            // Only a Forward route re-stamps a held message; Legacy and Hold leave it held.
            val origin = when (val route = AccountRouting.route(item.subscriptionId, list)) {
                is AccountRouting.Route.Forward -> route.account.applianceOrigin
                is AccountRouting.Route.Legacy, is AccountRouting.Route.Hold -> null
            } ?: continue
            outbox.restamp(item.smsId, origin)
            repaired++
        }
        return repaired
    }

    /** How many pending messages are held (no origin). */
    fun heldCount(): Int = outbox.pending().count { it.origin == null }

    /**
     * Operator-assisted recovery: assigns exactly one held message to the chosen
     * account. Returns true if the message is now stamped for that account.
     */
    fun assignHeld(smsId: String, accountId: String): Boolean {
        // If two accounts share the id, this returns false.
        val account = accounts?.accounts().orEmpty().singleOrNull { it.id == accountId } ?: return false
        val held = outbox.pending().singleOrNull { it.smsId == smsId && it.origin == null } ?: return false
        outbox.restamp(held.smsId, account.applianceOrigin)
        // The result is checked against the outbox, because the default restamp does nothing and
        // this then returns false.
        return outbox.pending().any { it.smsId == smsId && it.origin == account.applianceOrigin }
    }

    /**
     * Pushes everything pending, strictly FIFO, to the shop each message is stamped
     * for. Returns the number delivered. With several shops paired, drains each
     * shop's messages in turn.
     */
    fun drain(): Int {
        val list = accounts?.accounts().orEmpty()
        if (list.isNotEmpty()) {
            // Move held messages onto their shop first so the sweep below delivers them.
            rerouteHeld()
            // Each shop's pass stops only on its own failure, so one shop being down never blocks
            // another shop's messages.
            return list.sumOf { drainTo(it.applianceOrigin, it.ingestSecret, list) }
        }
        val origin = tokenStore.applianceOrigin
        val secret = tokenStore.ingestSecret
        if (origin == null || secret == null) {
            logger.w("not signed in to a shop yet — SMS remain queued")
            return 0
        }
        // With no known shops, any message not stamped for this origin is quarantined, including
        // held ones.
        return drainTo(origin, secret, emptyList())
    }

    /** Deliver the pending messages stamped for exactly [origin]; stop on a transient failure. */
    private fun drainTo(origin: String, secret: String, known: List<ShopAccount>): Int {
        var delivered = 0
        for (item in outbox.pending()) {
            // With several shops known, held messages wait for rerouteHeld.
            if (item.origin == null && known.isNotEmpty()) continue
            if (item.origin != origin) {
                // Stamped for another known shop: that shop's sweep delivers it.
                if (known.any { it.applianceOrigin == item.origin }) continue
                // Stamped for no current shop: never deliver it to the wrong one.
                outbox.quarantine(item.smsId)
                logger.w("sms ${item.smsId} was for ${item.origin ?: "no shop"}, phone is now on $origin " +
                    "— quarantined rather than delivered to the wrong shop")
                continue
            }
            try {
                appliance.forwardSms(origin, secret, item.smsId, item.sender, item.body, item.receivedAtEpochMs)
                outbox.markDelivered(item.smsId)
                delivered++
                logger.i("sms ${item.smsId} delivered")
            } catch (e: ApiException) {
                // 4xx except auth/transient is a refusal → bounded retry, then dequeue
                // so one poison message can't block the queue.
                val status = e.httpStatus
                // For example, 400, 404 and 422 count as refusals, while 401, 429, 500 and no
                // status are retried.
                val refused = status != null && status in 400..499 && status !in setOf(401, 403, 408, 429)
                if (refused) {
                    val count = outbox.recordFailure(item.smsId)
                    if (count >= MAX_ATTEMPTS) {
                        // This drops the message through markDelivered, and the loop goes on to
                        // the next one.
                        outbox.markDelivered(item.smsId)
                        logger.w("sms ${item.smsId} refused $count times — quarantined, queue continues")
                        continue
                    }
                    logger.w("sms ${item.smsId} refused (attempt $count) — will retry later")
                } else {
                    logger.w("sms ${item.smsId} not delivered (${status ?: "no connection"}) — will retry")
                }
                // A refusal below MAX_ATTEMPTS also stops the pass, so the head is retried first
                // next time.
                break // preserve FIFO; retry the head later
            }
        }
        return delivered
    }

    fun pendingCount(): Int = outbox.pending().size
    fun quarantinedCount(): Int = outbox.quarantinedCount()

    companion object {
        // A refused message is dropped on its fifth refusal.
        const val MAX_ATTEMPTS = 5
        // This is compared after stripping a leading '+' and zeros.
        const val PAYMENT_SENDER = "127"
        // These must match exactly after trimming whitespace, including case.
        private val EBIRR_PAYMENT_SENDERS = setOf("EBIRR", "EBIRR-COOPay", "EBIRR-KAAFI", "COOPayEBIRR")
    }
}
