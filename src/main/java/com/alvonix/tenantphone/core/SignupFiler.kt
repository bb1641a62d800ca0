/*
 * Files a registration in three steps: persist the signup as not accepted, register it remotely,
 * then persist it as accepted. Because the first write comes before the remote call, a failure or
 * crash mid-call leaves a record that the next call reuses. A failed save throws
 * IllegalStateException from check.
 */
package com.alvonix.tenantphone.core

import java.util.UUID

/**
 * Files a registration with the setup service. The signup is saved before the
 * remote call, so a retry after a failure files the same registration again.
 */
class SignupFiler(
    private val ledger: SignupLedger,
    private val register: (signup: FiledSignup, managementId: String, continueExisting: Boolean) -> SignupState,
) {
    data class Filed(val signup: FiledSignup, val state: SignupState)

    /** [allowAlternate]: the registration may continue an existing shop instead of starting a new one. */
    fun file(managementId: String, allowAlternate: Boolean): Filed {
        /**
         * A saved signup is reused only for the same management id and the same continue flag.
         * Filing shop-a with allowAlternate false and then true mints a new id and secret on the
         * second call.
         */
        val previous = ledger.load()
            ?.takeIf { it.managementId == managementId && it.continueExisting == allowAlternate }
        val signup = previous?.signup ?: FiledSignup(UUID.randomUUID().toString(), SignupClient.newSecret())
        val stored = StoredSignup(signup, managementId, accepted = false, continueExisting = allowAlternate)
        check(ledger.save(stored)) { "signup could not be saved" }
        /**
         * If this throws, the unaccepted record stays saved, and the next file() call files that
         * same signup again.
         */
        val state = register(signup, managementId, allowAlternate)
        check(ledger.save(stored.copy(accepted = true))) { "accepted signup could not be saved" }
        return Filed(signup, state)
    }
}
