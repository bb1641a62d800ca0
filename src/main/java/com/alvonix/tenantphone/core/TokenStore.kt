/*
 * Where appliance credentials live. saveAppliance writes origin, token and ingest secret together;
 * the management user id is saved separately.
 */
package com.alvonix.tenantphone.core

/** Where the phone keeps its appliance credentials (never the password). */
interface TokenStore {
    val applianceOrigin: String?
    val applianceToken: String?
    val ingestSecret: String?
    val managementUserId: String?

    fun saveAppliance(serverUrl: String, applianceToken: String, ingestSecret: String)
    fun saveManagementUserId(id: String)
}
