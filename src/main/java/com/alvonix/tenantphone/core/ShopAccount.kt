package com.alvonix.tenantphone.core

/**
 * A resolved shop-account binding: one shop's appliance origin, token and ingest
 * secret, identified by [id] and [installId]. [managementId] is optional.
 * [sim] is the bound SIM, if any.
 */
data class ShopAccount(
    val id: String,
    val installId: String,
    val applianceOrigin: String,
    val applianceToken: String,
    val ingestSecret: String,
    val managementId: String?,
    val shopLabel: String,
    val sim: SimBinding? = null,
)
