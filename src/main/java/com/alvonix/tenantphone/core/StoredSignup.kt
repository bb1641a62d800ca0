package com.alvonix.tenantphone.core

/** The filed signup as the ledger keeps it across restarts. */
data class StoredSignup(
    val signup: FiledSignup,
    val managementId: String,
    /** The service accepted the registration; false while the filing call is still open. */
    val accepted: Boolean,
    /** Filed to continue an existing shop rather than start a new one. */
    val continueExisting: Boolean,
)
