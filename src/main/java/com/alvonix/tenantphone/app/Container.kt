package com.alvonix.tenantphone.app

import android.content.Context
import android.os.Build
import com.alvonix.tenantphone.core.ApplianceApi
import com.alvonix.tenantphone.core.ApplianceSignIn
import com.alvonix.tenantphone.core.HttpApplianceApi
import com.alvonix.tenantphone.core.SetupCoordinator
import com.alvonix.tenantphone.core.SignupClient

/**
 * The app's objects for the current add-shop namespace. Every member is built
 * on first use, so creating the container touches no keystore.
 */
class Container(context: Context) {
  private val app = context.applicationContext
  val namespace: String = AddShopMode.namespace(app)
  val baseUrl: String = resolveBaseUrl(app)
  /** How this phone is named on the appliance: its make and model. */
  val deviceLabel: String = "${Build.MANUFACTURER} ${Build.MODEL}"

  val signupStore: AndroidSignupStore by lazy { AndroidSignupStore(app, namespace) }
  val tokenStore: AndroidTokenStore by lazy { AndroidTokenStore(app, namespace) }
  val accountStore: AndroidAccountStore by lazy {
    AndroidAccountStore(app, if (namespace.isBlank()) tokenStore else AndroidTokenStore(app)) {
      AndroidSignupStore(app).installId()
    }
  }
  val appliance: ApplianceApi by lazy { HttpApplianceApi() }
  val signIn: ApplianceSignIn by lazy { ApplianceSignIn(appliance, tokenStore) }
  val signupClient: SignupClient by lazy { SignupClient(baseUrl) }
  val setupCoordinator: SetupCoordinator by lazy {
    SetupCoordinator(
      signupClient, signupStore, signupStore, appliance, tokenStore,
      signupStore.installId(), BuildConfig.VERSION_NAME, deviceLabel,
    )
  }

  companion object {
    const val PREFS = "tenant_phone_config"
    const val KEY_BASE_URL = "api_base_url"

    /** The setup service base URL: the saved one, else [BuildConfig.API_BASE_URL]. */
    fun resolveBaseUrl(context: Context): String =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE_URL, null)
        ?: BuildConfig.API_BASE_URL
  }
}
