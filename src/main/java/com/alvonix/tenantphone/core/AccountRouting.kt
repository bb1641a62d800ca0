package com.alvonix.tenantphone.core

/** Picks the shop an SMS belongs to from the SIM that received it. */
object AccountRouting {
    sealed interface Route {
        /** The account bound to the receiving SIM. */
        data class Forward(val account: ShopAccount) : Route

        /** The one account with no SIM binding. */
        data class Legacy(val account: ShopAccount) : Route

        data class Hold(val reason: String) : Route
    }

    fun route(subscriptionId: Int?, accounts: List<ShopAccount>): Route {
        if (subscriptionId != null) {
            accounts.singleOrNull { it.sim?.subscriptionId == subscriptionId }?.let { return Route.Forward(it) }
        }
        val unbound = accounts.filter { it.sim == null }
        return when (unbound.size) {
            1 -> Route.Legacy(unbound.single())
            0 -> Route.Hold("no shop is bound to SIM ${subscriptionId ?: "unknown"}")
            else -> Route.Hold("${unbound.size} shops have no SIM; SIM ${subscriptionId ?: "unknown"} is ambiguous")
        }
    }
}
