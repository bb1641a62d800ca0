package com.alvonix.tenantphone.core

/** A login challenge (CAPTCHA / Reddy code) as shown to the operator. */
data class LoginChallenge(
    val active: Boolean,
    val status: String,
    val challengeKind: String?,
    val note: String?,
    val imageB64: String?,
    val challengeId: String?,
)
