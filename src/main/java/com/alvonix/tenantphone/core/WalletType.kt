/*
 * Wallet kinds; wireValue is the string sent as wallet_type.
 */
package com.alvonix.tenantphone.core

enum class WalletType(val wireValue: String) {
    TELEBIRR("telebirr"),
    EBIRR("ebirr"),
}
