package com.alvonix.tenantphone.app

import android.content.Context
import com.alvonix.tenantphone.core.ShopAccount
import com.alvonix.tenantphone.core.SimBinding
import com.alvonix.tenantphone.core.SimInfo
import java.util.UUID

/**
 * "Add another shop" runs a second registration under a fresh namespace, so
 * the new shop gets its own signup store and install id. [wasAdding] records
 * whether the last [complete] call finished such a registration.
 */
object AddShopMode {
  private const val PREFS = "tenant_phone_config"
  private const val KEY_NS = "add_shop_namespace"
  private const val KEY_SIM = "add_shop_preferred_sim"

  @Volatile
  var wasAdding: Boolean = false
    private set

  fun namespace(context: Context): String =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NS, "").orEmpty()

  /** Start an add-another-shop registration. Idempotent. Records which SIM
      to auto-select by its subscriptionId. */
  fun begin(context: Context, preferredSim: SimInfo?) {
    // Returns early once a namespace exists, so repeated calls keep the first namespace and SIM
    // choice.
    if (namespace(context).isNotBlank()) return
    // Re-select the current shop before the new registration starts.
    val prev = (context.applicationContext as PhoneApp).container.accountStore.selected()
    if (prev != null) (context.applicationContext as PhoneApp).container.accountStore.select(prev.id)
    // The namespace is "shop-" plus the first 8 characters of a random UUID, such as
    // "shop-1a2b3c4d". With no preferred SIM, -1 is stored.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString(KEY_NS, "shop-" + UUID.randomUUID().toString().take(8))
      .putInt(KEY_SIM, preferredSim?.subscriptionId ?: -1)
      .apply()
    // The container is rebuilt so the new shop is set up in its own namespace.
    rebuildContainer(context.applicationContext as PhoneApp)
  }

  fun pendingSim(context: Context): SimInfo? {
    val id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_SIM, -1)
    // A negative id means no SIM was recorded.
    if (id < 0) return null
    // Returns null if the recorded subscription is no longer among the live SIMs.
    return SimReader.liveSims(context).firstOrNull { it.subscriptionId == id }
  }

  /** Called when wiring completes: saves the new shop as an account, clears
      the add-mode state and rebuilds the container. */
  fun complete(app: PhoneApp, accounts: AndroidAccountStore, sim: SimInfo?) {
    val ns = namespace(app)
    // This is set before the early return, so a plain registration leaves it false.
    wasAdding = ns.isNotBlank()
    if (!wasAdding) return
    val tokenStore = app.container.tokenStore
    val origin = tokenStore.applianceOrigin
    val token = tokenStore.applianceToken
    val secret = tokenStore.ingestSecret
    // The account is saved only when all three credentials exist. The add-mode state is cleared
    // either way.
    if (origin != null && token != null && secret != null) {
      val signup = AndroidSignupStore(app, ns)
      accounts.add(
        ShopAccount(
          id = AndroidAccountStore.newId(),
          installId = signup.installId(),
          applianceOrigin = origin,
          applianceToken = token,
          ingestSecret = secret,
          managementId = tokenStore.managementUserId,
          shopLabel = tokenStore.managementUserId
            ?: origin.removePrefix("https://").substringBefore('.'),
          sim = sim?.let {
            SimBinding(
              subscriptionId = it.subscriptionId,
              slotIndex = it.slotIndex,
              carrierName = it.carrierName,
              number = it.number,
              boundAtEpochMillis = System.currentTimeMillis(),
            )
          },
        ),
      )
    }
    // This ends add mode, so a later begin call starts a fresh namespace.
    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .remove(KEY_NS)
      .remove(KEY_SIM)
      .apply()
    rebuildContainer(app)
  }

  /** Rebuilds the container for the current namespace, keeping the base URL. */
  private fun rebuildContainer(app: PhoneApp) {
    val restore = Container.resolveBaseUrl(app)
    // The default base URL is passed as null.
    app.rebuildWithBaseUrl(if (restore == BuildConfig.API_BASE_URL) null else restore)
  }
}
