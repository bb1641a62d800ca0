/*
 * Declares setup's durable resume state: a management id, registration credentials to clear, and
 * one pending phone binding that a retry can reload.
 */
package com.alvonix.tenantphone.core

/** What setup needs to resume after a restart. Each write reports whether it was saved. */
interface SetupRecoveryStore {
    fun managementId(): String?
    fun saveManagementId(value: String): Boolean
    fun clearRegistrationCredentials(): Boolean
    fun pendingPhoneBinding(): PendingPhoneBinding?
    fun savePendingPhoneBinding(value: PendingPhoneBinding): Boolean
    fun clearPendingPhoneBinding(): Boolean
}
