/*
 * Parses a server reply into its server time and one withdrawal review; a missing key or a
 * malformed ISO-8601 instant makes parse throw.
 */
package com.alvonix.tenantphone.core

import java.time.Instant

import org.json.JSONObject

data class WithdrawalReviewResult(
    val serverTime: Instant,
    val review: WithdrawalReview
) {
    companion object {
        fun parse(json: String): WithdrawalReviewResult {
            val root = JSONObject(json)
            return WithdrawalReviewResult(
                serverTime = Instant.parse(root.getString("server_time")),
                review = WithdrawalReview.parse(root.getJSONObject("review"))
            )
        }
    }
}
