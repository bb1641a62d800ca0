/*
 * Keeps the single filed signup; save reports success, which SignupFiler checks.
 */
package com.alvonix.tenantphone.core

/** Durable home of the one filed signup. */
interface SignupLedger {
    fun load(): StoredSignup?
    fun save(value: StoredSignup): Boolean
}
