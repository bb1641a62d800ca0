package com.alvonix.tenantphone.app

import android.content.Context
import android.content.SharedPreferences
import com.alvonix.tenantphone.core.TokenStore

/**
 * The appliance credentials of one shop, encrypted like [AndroidSignupStore].
 * The empty namespace is the first shop; each added shop has its own file.
 */
class AndroidTokenStore(
  context: Context,
  namespace: String = "",
) : TokenStore {
  private val prefs: SharedPreferences =
    encryptedPrefs(context, if (namespace.isBlank()) "tenant_phone_tokens" else "tenant_phone_tokens_$namespace")

  override val applianceOrigin: String? get() = prefs.getString(KEY_ORIGIN, null)
  override val applianceToken: String? get() = prefs.getString(KEY_TOKEN, null)
  override val ingestSecret: String? get() = prefs.getString(KEY_INGEST_SECRET, null)
  override val managementUserId: String? get() = prefs.getString(KEY_MANAGEMENT_USER_ID, null)

  override fun saveAppliance(serverUrl: String, applianceToken: String, ingestSecret: String) {
    prefs.edit()
      .putString(KEY_ORIGIN, serverUrl)
      .putString(KEY_TOKEN, applianceToken)
      .putString(KEY_INGEST_SECRET, ingestSecret)
      .commit()
  }

  override fun saveManagementUserId(id: String) {
    prefs.edit().putString(KEY_MANAGEMENT_USER_ID, id).commit()
  }

  private companion object {
    const val KEY_ORIGIN = "appliance_origin"
    const val KEY_TOKEN = "appliance_token"
    const val KEY_INGEST_SECRET = "ingest_secret"
    const val KEY_MANAGEMENT_USER_ID = "management_user_id"
  }
}
