/*
 * Parses a full server listing of withdrawal reviews together with the server time and an enabled
 * flag.
 */
package com.alvonix.tenantphone.core

import java.time.Instant

import org.json.JSONObject

data class WithdrawalReviewSnapshot(
    val serverTime: Instant,
    val enabled: Boolean,
    val items: List<WithdrawalReview>
) {
    companion object {
        fun parse(json: String): WithdrawalReviewSnapshot {
            val root = JSONObject(json)
            val array = root.getJSONArray("items")
            // Items keep the order of the JSON array.
            val items = (0 until array.length()).map { WithdrawalReview.parse(array.getJSONObject(it)) }
            // Rejects the listing with IllegalArgumentException when two items share an id, since
            // WithdrawalReviewState looks items up with singleOrNull by id.
            require(items.map(WithdrawalReview::id).distinct().size == items.size)
            return WithdrawalReviewSnapshot(
                serverTime = Instant.parse(root.getString("server_time")),
                enabled = root.getBoolean("enabled"),
                items = items
            )
        }
    }
}
