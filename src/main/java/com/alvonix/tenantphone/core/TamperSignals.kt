package com.alvonix.tenantphone.core

/** Raw root/tamper heuristics, read from the device. */
data class TamperSignals(
    val buildTags: String,
    val suBinaryPresent: Boolean,
    val rootManagementAppPresent: Boolean,
    val debuggerAttached: Boolean,
)
