package com.alvonix.tenantphone.core

object Redactor {
    /**
     * Three-digit numbers stay visible; four or more digits are hidden even without a key word.
     */
    private val digitRun = Regex("\\d{4,}")
    private val keyedSecret = Regex(
        "(?i)\\b(otp|token|bearer|password|passwd|pwd|pin|secret|code|auth)\\b\\s*[:=]?\\s*[\"']?[A-Za-z0-9._\\-]{3,}[\"']?"
    )

    // Keeps the key word of a keyed secret, hides its value, then hides any run of 4+ digits.
    fun redact(input: String): String =
        input
            .replace(keyedSecret) { Regex("(?i)^\\s*[A-Za-z]+").find(it.value)?.value.orEmpty() + "=[REDACTED]" }
            .replace(digitRun, "[REDACTED]")
}
