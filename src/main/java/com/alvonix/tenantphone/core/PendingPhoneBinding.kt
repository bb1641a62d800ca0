package com.alvonix.tenantphone.core

/** A phone binding in progress, saved so a retry keeps its credential id and candidate token. */
data class PendingPhoneBinding(
    val completion: MobileCompletion,
    val credentialId: String,
    val candidateToken: String,
    val deviceLabel: String,
    val stage: PhoneBindingStage,
    val smsIngestUrl: String? = null,
    val smsIngestSecret: String? = null,
)
