/*
 * The four things the setup screen can show; Current carries the registration state and, while a
 * challenge is out, that challenge and whether its answer must be re-entered.
 */
package com.alvonix.tenantphone.core

/** What the setup screen shows. */
sealed interface SetupSnapshot {
    data object ManagementIdRequired : SetupSnapshot

    data object Unavailable : SetupSnapshot

    data class Current(
        val state: SignupState,
        val challenge: MobileLoginChallenge? = null,
        val answerReentryRequired: Boolean = false,
    ) : SetupSnapshot

    /** Setup is done: the phone is bound to the appliance at [origin]. */
    data class Running(val origin: String, val managementId: String) : SetupSnapshot
}
