package com.alvonix.tenantphone.core

/**
 * A failed call to the appliance or the setup service. [httpStatus] is the
 * status the server answered with, or null when no answer arrived.
 */
class ApiException(
    message: String,
    val httpStatus: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
