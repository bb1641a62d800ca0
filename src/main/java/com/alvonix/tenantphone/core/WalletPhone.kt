/*
 * Accepts digits, spaces, parentheses, hyphens and an optional leading plus, then returns +251
 * with nine digits starting with 9, or null.
 */
package com.alvonix.tenantphone.core

object WalletPhone {
    fun normalize(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty() || !Regex("\\+?[0-9 ()-]+").matches(value)) return null
        val digits = value.filter { it.isDigit() }
        val local = when {
            Regex("2519[0-9]{8}").matches(digits) -> digits.drop(3)
            // For example, 0911223344 drops its leading 0.
            Regex("09[0-9]{8}").matches(digits) -> digits.drop(1)
            Regex("9[0-9]{8}").matches(digits) -> digits
            else -> return null
        }
        return "+251$local"
    }
}
