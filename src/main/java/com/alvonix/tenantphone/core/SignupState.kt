/*
 * Mirrors the setup service's registration states. SignupClient maps each wire word to one of
 * these, and only Ready carries data: the appliance host and the management id.
 */
package com.alvonix.tenantphone.core

/** Where the setup service says a registration stands. */
sealed interface SignupState {
    /** The service is preparing the shop. */
    data object Waiting : SignupState

    /** The operator's account details are needed. */
    data object AccountInputRequired : SignupState

    data object ChallengeRequired : SignupState

    data object Connecting : SignupState

    data object PhoneBindingRequired : SignupState

    /** The shop runs at [host]. */
    data class Ready(val host: String, val managementId: String) : SignupState
}
