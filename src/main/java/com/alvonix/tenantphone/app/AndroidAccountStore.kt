package com.alvonix.tenantphone.app

import android.content.Context
import android.content.SharedPreferences
import com.alvonix.tenantphone.core.AccountDirectory
import com.alvonix.tenantphone.core.ShopAccount
import com.alvonix.tenantphone.core.SimBinding
import com.alvonix.tenantphone.core.TokenStore
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The shops this phone serves: the first shop, read from the [primary] token
 * store while it is signed in, then every shop added with [AddShopMode].
 */
class AndroidAccountStore(
  context: Context,
  private val primary: TokenStore,
  primaryInstallId: () -> String,
) : AccountDirectory {
  /** Read once: the forwarder asks for the accounts on every message. */
  private val primaryInstallId: String by lazy(primaryInstallId)
  private val prefs: SharedPreferences =
    encryptedPrefs(context, "tenant_phone_accounts")

  override fun accounts(): List<ShopAccount> = listOfNotNull(primaryAccount()) + added()

  /** Saves [account], replacing a saved account with the same id. */
  fun add(account: ShopAccount) {
    val rest = added().filter { it.id != account.id }
    val array = JSONArray()
    (rest + account).forEach { array.put(toJson(it)) }
    prefs.edit().putString(KEY_ACCOUNTS, array.toString()).commit()
  }

  /** The selected shop; the first one when none was selected. */
  fun selected(): ShopAccount? {
    val all = accounts()
    val id = prefs.getString(KEY_SELECTED, null)
    return all.firstOrNull { it.id == id } ?: all.firstOrNull()
  }

  fun select(id: String) {
    prefs.edit().putString(KEY_SELECTED, id).commit()
  }

  private fun primaryAccount(): ShopAccount? {
    val origin = primary.applianceOrigin ?: return null
    val token = primary.applianceToken ?: return null
    val secret = primary.ingestSecret ?: return null
    return ShopAccount(
      id = PRIMARY_ID,
      installId = primaryInstallId,
      applianceOrigin = origin,
      applianceToken = token,
      ingestSecret = secret,
      managementId = primary.managementUserId,
      shopLabel = primary.managementUserId ?: origin.removePrefix("https://").substringBefore('.'),
    )
  }

  private fun added(): List<ShopAccount> {
    val array = JSONArray(prefs.getString(KEY_ACCOUNTS, null) ?: return emptyList())
    return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
  }

  private fun toJson(account: ShopAccount): JSONObject = JSONObject()
    .put("id", account.id)
    .put("install_id", account.installId)
    .put("appliance_origin", account.applianceOrigin)
    .put("appliance_token", account.applianceToken)
    .put("ingest_secret", account.ingestSecret)
    .put("management_id", account.managementId)
    .put("shop_label", account.shopLabel)
    .put("sim", account.sim?.let {
      JSONObject()
        .put("subscription_id", it.subscriptionId)
        .put("slot_index", it.slotIndex)
        .put("carrier_name", it.carrierName)
        .put("number", it.number)
        .put("bound_at", it.boundAtEpochMillis)
    })

  private fun fromJson(json: JSONObject): ShopAccount = ShopAccount(
    id = json.getString("id"),
    installId = json.getString("install_id"),
    applianceOrigin = json.getString("appliance_origin"),
    applianceToken = json.getString("appliance_token"),
    ingestSecret = json.getString("ingest_secret"),
    managementId = json.optString("management_id").takeIf { json.has("management_id") },
    shopLabel = json.getString("shop_label"),
    sim = json.optJSONObject("sim")?.let {
      SimBinding(
        subscriptionId = it.getInt("subscription_id"),
        slotIndex = it.getInt("slot_index"),
        carrierName = it.optString("carrier_name").takeIf { _ -> it.has("carrier_name") },
        number = it.optString("number").takeIf { _ -> it.has("number") },
        boundAtEpochMillis = it.getLong("bound_at"),
      )
    },
  )

  companion object {
    /** The id of the first shop, the one in the primary token store. */
    const val PRIMARY_ID = "primary"
    private const val KEY_ACCOUNTS = "accounts"
    private const val KEY_SELECTED = "selected_account"

    fun newId(): String = UUID.randomUUID().toString()
  }
}
