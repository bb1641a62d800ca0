package com.alvonix.tenantphone.core

/** The shops this phone forwards for. */
interface AccountDirectory {
    fun accounts(): List<ShopAccount>
}
