/*
 * Tests WithdrawalReviewState, which holds the review items for one account and reads time from an
 * injected clock. Snapshots and single-review results replace items only when newer. Only one
 * action can be in flight, started by begin and released by finish. Actions are offered only for
 * ready items, with fresh data, the right account and a deadline still open. Parsing refuses
 * missing keys, duplicate ids and bad times.
 */
package com.alvonix.tenantphone.core

import java.time.Instant
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WithdrawalReviewTest {
    private val account = ShopAccount("a", "i", "https://a.tenant.example", "t", "s", null, "A")
    private var now = 0L
    /**
     * The clock reads the mutable now, so a test moves time just by assigning it.
     */
    private val state = WithdrawalReviewState(account) { now }

    /**
     * By default the item's deadline is 30 s after the server time used in the snapshots. Its
     * allowed actions include an unrecognised "other".
     */
    private fun item(id: Long, version: Long, state: String = "ready", deadline: String? = "\"2026-01-01T00:00:30Z\"") =
        """{"id":$id,"version":$version,"state":"$state","review_deadline":$deadline,
           "resolve_by":"2026-01-01T00:01:00Z","allowed_actions":["pay_now","skip","other"]}"""

    private fun snapshot(time: String, vararg items: String) =
        WithdrawalReviewSnapshot.parse("""{"server_time":"$time","enabled":true,"items":[${items.joinToString(",")}]}""")

    @Test
    fun reviewIsParsedActedOnOnceAndUpdated() {
        state.replace(snapshot("2026-01-01T00:00:00Z", item(1, 1)), requestStartedAt = 0)
        val review = state.items().single()
        assertEquals(Instant.parse("2026-01-01T00:00:30Z"), review.reviewDeadline)
        // The unrecognised "other" is filtered out of the actions offered.
        assertEquals(setOf("pay_now", "skip"), state.actions(review))
        // 30 s remain: with now and requestStartedAt both 0, the remainder is the deadline minus
        // the server time.
        assertEquals(30, state.remainingSeconds(review))

        // The first begin wins. While it is in flight, a second begin is refused and no actions
        // are offered.
        assertTrue(state.begin(account, 1, 1, "pay_now"))
        assertFalse(state.begin(account, 1, 1, "skip"))
        assertTrue(state.actions(review).isEmpty())
        state.finish()
        // After finish, the action already taken is not offered again, while skip stays.
        assertEquals(setOf("skip"), state.actions(review))

        val result = WithdrawalReviewResult.parse(
            """{"server_time":"2026-01-01T00:00:01Z","review":${item(1, 2, "paid")}}""")
        // A result carrying version 2 in the paid state replaces the item, and a paid item offers
        // no actions.
        state.accept(result, requestStartedAt = 0)
        assertEquals("paid", state.items().single().state)
        assertTrue(state.actions(state.items().single()).isEmpty())
    }

    @Test
    fun parsingIsStrict() {
        // A null deadline is allowed, but a missing review_deadline key throws JSONException. A
        // repeated id throws IllegalArgumentException, and an unparsable server time fails.
        assertNull(WithdrawalReview.parse(org.json.JSONObject(item(1, 1, deadline = "null"))).reviewDeadline)
        val missing = """{"id":1,"version":1,"state":"ready","resolve_by":"2026-01-01T00:01:00Z","allowed_actions":[]}"""
        assertTrue(runCatching { WithdrawalReview.parse(org.json.JSONObject(missing)) }.exceptionOrNull() is JSONException)
        assertTrue(runCatching { snapshot("2026-01-01T00:00:00Z", item(1, 1), item(1, 2)) }
            .exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { snapshot("yesterday") }.isFailure)
    }

    @Test
    fun olderSnapshotsAndRollbacksAreIgnored() {
        // The later snapshot with the lower version 2 and the earlier snapshot with version 4 are
        // both ignored, so version 3 stays.
        state.replace(snapshot("2026-01-01T00:00:10Z", item(1, 3)), 0)
        state.replace(snapshot("2026-01-01T00:00:05Z", item(1, 4)), 0)
        state.replace(snapshot("2026-01-01T00:00:20Z", item(1, 2)), 0)
        assertEquals(3, state.items().single().version)
    }

    @Test
    fun actionsNeedFreshDataTheRightAccountAndAnOpenDeadline() {
        state.replace(snapshot("2026-01-01T00:00:00Z", item(1, 1), item(2, 1, "reviewing", "null")), 0)
        // A reviewing item with no deadline offers nothing, and begin for another account id is
        // refused.
        val (ready, reviewing) = state.items()
        assertTrue(state.actions(reviewing).isEmpty())
        assertFalse(state.begin(account.copy(id = "b"), 1, 1, "pay_now"))
        // Once now passes FRESH_MS the data is stale and no actions are offered. A disconnect has
        // the same effect.
        now = WithdrawalReviewState.FRESH_MS + 1
        assertFalse(state.fresh())
        assertTrue(state.actions(ready).isEmpty())
        now = 0
        state.disconnected()
        assertTrue(state.actions(ready).isEmpty())
    }

    @Test
    fun remainingSecondsRoundUpAndStopAtZero() {
        // The server time is 28.999 s against a 30 s deadline, so 1.001 s remain, which rounds up
        // to 2. With now at 5000 ms the remainder goes negative and is clamped to 0.
        state.replace(snapshot("2026-01-01T00:00:28.999Z", item(1, 1)), 0)
        assertEquals(2, state.remainingSeconds(state.items().single()))
        now = 5_000
        assertEquals(0, state.remainingSeconds(state.items().single()))
    }
}
