package com.alvonix.tenantphone.core

/**
 * Signs a new user into their OWN appliance using only the management USER ID
 * and the EXISTING management password. No password is ever created, set, or
 * stored by this class.
 *
 * Flow:
 *   1. health(id) — the shop must MATCH the ID. This is the wrong-shop /
 *      wrong-ID catch and happens BEFORE any password is involved.
 *   2. login(password) — the password is verified against that shop.
 *   3. mint a revocable device token from that session.
 *   4. end the session — its only job was minting (best-effort).
 *   5. fetch the ingest secret with the device token.
 *   6. persist (origin, token, secret) and the management user ID.
 */
class ApplianceSignIn(
    private val api: ApplianceApi,
    private val store: TokenStore,
) {
    /** Why a sign-in could not complete — already shaped for a human message. */
    sealed interface Failure {
        data object BadPassword : Failure       // the shop matches, the password is wrong
        data object CannotConfirmShop : Failure // health could not say whether the shop matches
        data object Unreachable : Failure       // the appliance couldn't be reached or answered with an error
        data object UnusableId : Failure        // no origin could be derived from the ID
        data object WrongShop : Failure         // the ID resolved to a shop that is not this appliance
    }

    /** A sign-in failure tagged for the UI. [cause] carries diagnostics. */
    class SignInError(
        val failure: Failure,
        cause: Throwable? = null,
    ) : Exception(failure.toString(), cause)

    /**
     * Run the flow and, on success, leave the phone minted-and-authenticated
     * for the returned origin. Returns that origin on success; throws a
     * [SignInError] otherwise.
     *
     * [originOverride], when non-null, replaces the origin derived from the ID;
     * the rest of the flow is unchanged.
     */
    fun signIn(
        managementUserId: String,
        managementPassword: String,
        deviceLabel: String,
        originOverride: String? = null,
    ): String {
        // The trimmed ID is used everywhere below: origin lookup, the shop check and the saved
        // user ID.
        val id = managementUserId.trim()
        // UnusableId can only arise without an override. An override skips originFor entirely.
        val origin = originOverride ?: TenantOrigin.originFor(id)
            ?: throw SignInError(Failure.UnusableId)

        // 1 — confirm this is OUR shop BEFORE the password is used.
        val health = try {
            // Any ApiException here maps to Unreachable. A health failure never reports a bad
            // password, because no password has been sent yet.
            api.health(baseUrl = origin, expectedShopId = id)
        } catch (e: ApiException) {
            throw SignInError(Failure.Unreachable, e)
        }
        // shopMatch false -> a node is definitely serving a DIFFERENT shop
        // (wrong ID); null -> a node is serving but tenancy can't be
        // positively confirmed. Keep the two distinct.
        when (health.shopMatch) {
            true -> Unit
            false -> throw SignInError(Failure.WrongShop)
            null -> throw SignInError(Failure.CannotConfirmShop)
        }

        // 2 — verify the existing password against that shop.
        val sessionToken: String
        try {
            sessionToken = api.login(origin, managementPassword)
        } catch (e: ApiException) {
            // Only 401 and 403 mean a wrong password. Any other status, or none, means the
            // appliance itself failed.
            val badPassword = e.httpStatus == 401 || e.httpStatus == 403
            throw if (badPassword) {
                SignInError(Failure.BadPassword, e)
            } else {
                SignInError(Failure.Unreachable, e)
            }
        }

        // 3 — mint a revocable device token from the session.
        val token: String
        // endSession runs whether minting succeeds or throws. runCatching keeps an endSession
        // failure from replacing the mint result or its exception.
        try {
            token = api.mintDeviceToken(origin, sessionToken, deviceLabel)
        } catch (e: ApiException) {
            throw SignInError(Failure.Unreachable, e)
        } finally {
            // 4 — ALWAYS end the session, success or failure: best-effort,
            // never fail sign-in over it.
            runCatching { api.endSession(origin, sessionToken) }
        }

        // 5 — fetch the ingest secret with the device token.
        val secret = try {
            api.ingestSecret(origin, token)
        } catch (e: ApiException) {
            throw SignInError(Failure.Unreachable, e)
        }

        // 6 — success: persist only the API key + secret (never the password).
        store.saveAppliance(serverUrl = origin, applianceToken = token, ingestSecret = secret)
        // The ID is not the password; anyone holding it still needs the password.
        store.saveManagementUserId(id)
        // The saves come last, so a throw in any earlier step leaves the store as it was. The
        // returned origin is the override when one was given.
        return origin
    }
}
