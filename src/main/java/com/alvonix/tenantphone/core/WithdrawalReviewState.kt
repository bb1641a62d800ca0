/*
 * Holds the latest withdrawal review listing for one shop account and decides which actions may
 * start on each review. replace takes whole snapshots, and accept splices one review into a copy
 * that goes through replace, so both obey its rollback checks. Server time is estimated from the
 * last accepted server time plus elapsedMs. begin records an attempt and sets pending, which
 * blocks all actions until finish.
 */
package com.alvonix.tenantphone.core

import java.time.Instant

class WithdrawalReviewState(
    private val account: ShopAccount,
    private val elapsedMs: () -> Long
) {
    private var snapshot: WithdrawalReviewSnapshot? = null
    private var receivedAt = 0L
    private var clockAtReceipt = Instant.EPOCH
    private var clockReceivedAt = 0L
    private var connected = false
    private var pending = false
    /**
     * Actions already begun, per item id and version, so each is offered only once per version.
     */
    private val attempted = mutableSetOf<Triple<Long, Long, String>>()

    @Synchronized fun replace(value: WithdrawalReviewSnapshot, requestStartedAt: Long) {
        val current = snapshot
        if (value == current) return
        if (current != null) {
            // Ignore snapshots that are older or would roll back any item's version.
            if (value.serverTime < current.serverTime) return
            if (value.items.any { next ->
                    current.items.any { it.id == next.id && it.version > next.version }
                }
            ) return
        }
        // The first snapshot sets the clock; later ones only move the estimate forward, never back
        // to an older server time.
        clockAtReceipt = if (current == null) value.serverTime else maxOf(value.serverTime, serverNow())
        clockReceivedAt = elapsedMs()
        snapshot = value
        // Freshness counts from when the request started, so slow replies age sooner.
        receivedAt = requestStartedAt
        connected = true
        val ids = value.items.map(WithdrawalReview::id).toSet()
        // Forgets attempts for items no longer listed.
        attempted.removeAll { it.first !in ids }
    }

    @Synchronized fun accept(value: WithdrawalReviewResult, requestStartedAt: Long) {
        val current = snapshot ?: return
        val old = current.items.singleOrNull { it.id == value.review.id } ?: return
        if (value.review.version < old.version) return
        replace(
            current.copy(
                serverTime = maxOf(value.serverTime, current.serverTime),
                items = current.items.map { if (it.id == old.id) value.review else it }
            ),
            requestStartedAt
        )
    }

    @Synchronized fun disconnected() { connected = false }
    @Synchronized fun items(): List<WithdrawalReview> = snapshot?.items.orEmpty()

    @Synchronized fun fresh(): Boolean {
        if (!connected || snapshot == null) return false
        val age = elapsedMs() - receivedAt
        // Negative ages count as stale.
        return age in 0..FRESH_MS
    }

    @Synchronized fun remainingSeconds(item: WithdrawalReview): Long {
        val deadline = item.reviewDeadline ?: return 0L
        val delta = deadline.toEpochMilli() - serverNow().toEpochMilli()
        // Rounds up: 1001 ms left gives 2 seconds, and a passed deadline gives 0.
        return ((delta + 999) / 1000).coerceAtLeast(0)
    }

    // Server clock estimated from the last received server time plus local elapsed time.
    private fun serverNow(): Instant =
        clockAtReceipt.plusMillis((elapsedMs() - clockReceivedAt).coerceAtLeast(0))

    @Synchronized fun actions(item: WithdrawalReview): Set<String> {
        val current = snapshot ?: return emptySet()
        val latest = current.items.singleOrNull { it.id == item.id } ?: return emptySet()
        // The item must equal the stored one exactly, so a copy from an older version gets
        // nothing.
        if (latest != item || !fresh() || pending || serverNow() >= item.resolveBy) return emptySet()
        if (item.state !in setOf("reviewing", "ready")) return emptySet()
        val deadline = item.reviewDeadline
        if (item.state == "reviewing" && (deadline == null || serverNow() >= deadline)) return emptySet()
        return item.allowedActions.intersect(setOf("pay_now", "skip"))
            .filterNot { Triple(item.id, item.version, it) in attempted }
            .toSet()
    }

    @Synchronized fun begin(currentAccount: ShopAccount?, id: Long, version: Long, action: String): Boolean {
        if (currentAccount != account) return false
        val current = snapshot ?: return false
        val latest = current.items.singleOrNull { it.id == id && it.version == version } ?: return false
        // Going through actions refuses a second begin while pending and a repeat of the same
        // action on that version.
        if (action !in actions(latest)) return false
        attempted += Triple(id, version, action)
        pending = true
        return true
    }

    @Synchronized fun finish() { pending = false }

    companion object { const val FRESH_MS = 5_000L }
}
