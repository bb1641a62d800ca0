package com.alvonix.tenantphone.app

/** A failed setup-connections call: [status] is null when no answer arrived. */
class SetupApiException(
    val status: Int? = null,
    val errorCode: String? = null,
    cause: Throwable? = null,
) : Exception("setup call failed: ${status ?: "no answer"}${errorCode?.let { " ($it)" }.orEmpty()}", cause)
