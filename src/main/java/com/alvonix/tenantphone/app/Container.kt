package com.alvonix.tenantphone.app

import android.content.Context
import android.os.Build
import com.alvonix.tenantphone.core.ApplianceApi
import com.alvonix.tenantphone.core.ApplianceSignIn
import com.alvonix.tenantphone.core.HttpApplianceApi
import com.alvonix.tenantphone.core.Logger
import com.alvonix.tenantphone.core.SetupCoordinator
import com.alvonix.tenantphone.core.SignupClient
import com.alvonix.tenantphone.core.SmsForwarder
import com.alvonix.tenantphone.core.SmsOutbox
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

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
  /** The first shop's token store, whatever the namespace. */
  private val primaryTokenStore: AndroidTokenStore by lazy {
    if (namespace.isBlank()) tokenStore else AndroidTokenStore(app)
  }
  val accountStore: AndroidAccountStore by lazy {
    AndroidAccountStore(app, primaryTokenStore) {
      (if (namespace.isBlank()) signupStore else AndroidSignupStore(app)).installId()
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

  val logger: Logger = RedactingLogger()
  val outbox: SmsOutbox by lazy { SqliteSmsOutbox(app) }
  val smsForwarder: SmsForwarder by lazy {
    SmsForwarder(appliance, outbox, primaryTokenStore, logger, accountStore)
  }

  /** Received SMS are forwarded here, one at a time, off the main thread. */
  val smsThread: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

  companion object {
    const val PREFS = "tenant_phone_config"
    const val KEY_BASE_URL = "api_base_url"

    /** The setup service base URL: the saved one, else [BuildConfig.API_BASE_URL]. */
    fun resolveBaseUrl(context: Context): String =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE_URL, null)
        ?: BuildConfig.API_BASE_URL
  }
}
