/*
 * Checks that WalletPhone.normalize brings a local number with a leading 0, an international
 * number, or a bare nine-digit number to one +251 form. Spaces, parentheses and hyphens are
 * ignored, and any other input gives null.
 */
package com.alvonix.tenantphone.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WalletPhoneTest {
    @Test
    fun localAndInternationalFormsNormalize() {
        assertEquals("+251911223344", WalletPhone.normalize("0911 22 33 44"))
        assertEquals("+251911223344", WalletPhone.normalize("+251 (91) 122-3344"))
        assertEquals("+251911223344", WalletPhone.normalize("911223344"))
    }

    @Test
    fun otherInputIsRefused() {
        // Refused: blank input, a local number starting 08, too few or too many digits, a letter,
        // and a doubled plus sign.
        listOf("", "  ", "0811223344", "+25191122334", "09112233445", "0911a22334", "++251911223344")
            .forEach { assertNull(it, WalletPhone.normalize(it)) }
    }
}
