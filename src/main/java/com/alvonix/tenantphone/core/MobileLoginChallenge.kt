package com.alvonix.tenantphone.core

/** A login challenge the setup service relays to the phone; answer_ready once answered. */
data class MobileLoginChallenge(
    val attemptGeneration: Int,
    val challengeGeneration: Int,
    val mobileDeliveryId: String,
    val sourceChallengeId: String,
    val status: String,
)
