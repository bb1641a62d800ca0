package com.alvonix.tenantphone.core

/** A registration filed with the setup service, and the token that proves it is ours. */
data class FiledSignup(
    val registrationId: String,
    val token: String,
)
