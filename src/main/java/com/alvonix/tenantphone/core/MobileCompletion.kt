package com.alvonix.tenantphone.core

/** Issued by the setup service: lets this phone bind to the shop's appliance at [operatorUrl]. */
data class MobileCompletion(
    val completionId: String,
    val completionCode: String,
    val operatorUrl: String,
    val binding: MobileAttemptBinding,
)
