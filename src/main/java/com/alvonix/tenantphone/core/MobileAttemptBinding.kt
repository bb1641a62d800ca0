package com.alvonix.tenantphone.core

/** Ties a completion to one setup attempt of one registration. */
data class MobileAttemptBinding(
    val jobId: String,
    val deploymentId: String,
    val enrollmentId: String,
    val registrationId: String,
    val attemptGeneration: Int,
    val deliveryId: String,
)
