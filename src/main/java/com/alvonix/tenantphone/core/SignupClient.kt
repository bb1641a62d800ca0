package com.alvonix.tenantphone.core

import java.security.SecureRandom
import java.util.Base64

/** The setup service over HTTP, at [baseUrl]. */
class SignupClient(private val baseUrl: String) {
    companion object {
        private val random = SecureRandom()

        /** 32 random bytes, URL-safe Base64 without padding. */
        fun newSecret(): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
    }
}
