/*
 * Holds one withdrawal review parsed from a JSON answer: its id, version, state, deadlines and the
 * actions allowed on it.
 */
package com.alvonix.tenantphone.core

import java.time.Instant

import org.json.JSONObject

data class WithdrawalReview(
    val id: Long,
    val version: Long,
    val state: String,
    val reviewDeadline: Instant?,
    val resolveBy: Instant,
    val allowedActions: Set<String>
) {
    companion object {
        /** Every field must be present; only review_deadline may be null. Nothing is defaulted. */
        fun parse(json: JSONObject): WithdrawalReview {
            val actions = json.getJSONArray("allowed_actions")
            // A missing key makes org.json throw JSONException. Timestamps go through
            // Instant.parse, so a non-ISO-8601 string throws. Duplicate actions collapse into the
            // set.
            return WithdrawalReview(
                id = json.getLong("id"),
                version = json.getLong("version"),
                state = json.getString("state"),
                reviewDeadline = json.get("review_deadline")
                    .takeUnless { it == JSONObject.NULL }
                    ?.let { Instant.parse(json.getString("review_deadline")) },
                resolveBy = Instant.parse(json.getString("resolve_by")),
                allowedActions = (0 until actions.length()).map { actions.getString(it) }.toSet()
            )
        }
    }
}
