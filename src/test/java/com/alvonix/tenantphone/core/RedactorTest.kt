/*
 * Checks that Redactor replaces the value after a secret keyword with "=[REDACTED]", whatever
 * separator preceded it, and hides long digit runs. A keyword followed by ordinary words ("token
 * is ok") and a three-digit number are left as they are.
 */
package com.alvonix.tenantphone.core

import org.junit.Assert.assertEquals
import org.junit.Test

class RedactorTest {
    @Test
    fun keyedSecretsAndLongDigitRunsAreHidden() {
        assertEquals("otp=[REDACTED] sent", Redactor.redact("otp: 48213 sent"))
        assertEquals("Bearer=[REDACTED] ok", Redactor.redact("Bearer abc.def-1 ok"))
        assertEquals("paid [REDACTED] ETB from 127", Redactor.redact("paid 25000 ETB from 127"))
        assertEquals("token is ok, 123 left", Redactor.redact("token is ok, 123 left"))
    }
}
