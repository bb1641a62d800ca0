/*
 * Turns a management id or a pasted link into an appliance origin string, returning null instead
 * of throwing when the input is unusable.
 */
package com.alvonix.tenantphone.core

import java.net.URI

object TenantOrigin {
    /** Every shop's appliance is served under this domain. */
    const val TENANT_DOMAIN = "tenant.example"

    /**
     * One DNS label of 1 to 63 letters, digits or hyphens, not starting or ending with a hyphen.
     * matches() must cover the whole id, so " shop-a" fails.
     */
    private val dnsLabel = Regex("(?i)[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")

    /** `https://<id>.<tenant domain>` when [id] is a DNS label, else null. */
    fun originFor(id: String): String? =
        id.takeIf { dnsLabel.matches(it) }?.let { "https://${it.lowercase()}.$TENANT_DOMAIN" }

    /** `scheme://host[:port]` of an http(s) link, else null. */
    fun originFromLink(link: String): String? {
        val uri = runCatching { URI(link.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()?.takeIf { it == "http" || it == "https" } ?: return null
        val host = uri.host?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        val port = if (uri.port >= 0) ":${uri.port}" else ""
        return "$scheme://$host$port"
    }
}
