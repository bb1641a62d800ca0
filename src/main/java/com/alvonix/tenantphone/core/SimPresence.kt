package com.alvonix.tenantphone.core

/**
 * Whether the SIM this device expects is the one that is present.
 */
sealed interface SimPresence {
    /** No SIM is bound yet. */
    data object Unbound : SimPresence

    /** A SIM other than the expected one was found; [candidate] describes it. */
    data class ProbablySwapped(val candidate: SimInfo) : SimPresence

    /** The expected SIM is present. */
    data object Present : SimPresence

    /** No SIM is present. */
    data object Missing : SimPresence
}
