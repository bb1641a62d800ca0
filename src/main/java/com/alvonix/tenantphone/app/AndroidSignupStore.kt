/*
 * Keeps one shop's registration state in an encrypted preferences file. That state is the signup
 * registration id and token, the management id, two flags, a per-install id, the last notice text,
 * and a pending phone binding stored as JSON. It serves as both the SignupLedger and the
 * SetupRecoveryStore. Most writes use commit and return its success flag, while installId and
 * saveNotice use apply. clearRegistrationCredentials keeps the management id, install id and
 * pending binding. The companion's inProgress opens the store for the active add-shop namespace to
 * tell whether a registration is under way.
 */
package com.alvonix.tenantphone.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.alvonix.tenantphone.core.FiledSignup
import com.alvonix.tenantphone.core.MobileAttemptBinding
import com.alvonix.tenantphone.core.MobileCompletion
import com.alvonix.tenantphone.core.PendingPhoneBinding
import com.alvonix.tenantphone.core.PhoneBindingStage
import com.alvonix.tenantphone.core.SetupRecoveryStore
import com.alvonix.tenantphone.core.SignupClient
import com.alvonix.tenantphone.core.SignupLedger
import com.alvonix.tenantphone.core.StoredSignup
import org.json.JSONObject

/**
 * The namespace alone picks the backing file, so two instances with the same namespace share one
 * file.
 */
class AndroidSignupStore(
  context: Context,
  namespace: String = "",
) : SignupLedger, SetupRecoveryStore {
  /**
   * Key names are encrypted deterministically with AES-256-SIV so lookups by name still work.
   * Values use AES-256-GCM under a master key kept in the Android keystore.
   */
  private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
    context,
    // Empty namespace = the first shop's file; each added shop passes its
    // own namespace and so gets a separate file.
    if (namespace.isBlank()) PREFS else "${PREFS}_$namespace",
    MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
  )

  /**
   * A missing registration id, token or management id ends the load at once through the elvis
   * return, so all three must be present. The management id is returned untrimmed here. accepted
   * also defaults to true when absent.
   */
  override fun load(): StoredSignup? {
    val signup = FiledSignup(
      registrationId = prefs.getString(KEY_REGISTRATION_ID, null) ?: return null,
      token = prefs.getString(KEY_TOKEN, null) ?: return null,
    )
    return StoredSignup(
      signup = signup,
      managementId = prefs.getString(KEY_MANAGEMENT_ID, null) ?: return null,
      accepted = prefs.getBoolean(KEY_ACCEPTED, true),
      // Signups saved without this flag default to true.
      continueExisting = prefs.getBoolean(KEY_CONTINUE_EXISTING, true),
    )
  }

  /**
   * This is null whenever load is. For example, a stored registration id and token with no
   * management id give null.
   */
  fun current(): FiledSignup? = load()?.signup

  /**
   * Whitespace-only values read as null, and a stored "  ab " returns "ab".
   */
  override fun managementId(): String? =
    prefs.getString(KEY_MANAGEMENT_ID, null)?.trim()?.takeIf(String::isNotEmpty)

  /**
   * Returns false without writing when the value trims to empty. Otherwise it stores the trimmed
   * value synchronously.
   */
  override fun saveManagementId(value: String): Boolean {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return false
    return prefs.edit()
      .putString(KEY_MANAGEMENT_ID, trimmed)
      .commit()
  }

  /**
   * Stable per-install id: generated once and kept across registration
   * restarts.
   */
  fun installId(): String {
    // The install id is written with apply, so it is returned before the write reaches disk. No
    // removal in this class touches it.
    var id = prefs.getString(KEY_INSTALL_ID, null)
    if (id == null) {
      id = SignupClient.newSecret()
      prefs.edit().putString(KEY_INSTALL_ID, id).apply()
    }
    return id
  }

  /**
   * All five fields go into one commit, and the last notice is removed. A notice from an earlier
   * attempt therefore does not remain after a save.
   */
  override fun save(value: StoredSignup): Boolean = prefs
    .edit()
    .putString(KEY_REGISTRATION_ID, value.signup.registrationId)
    .putString(KEY_TOKEN, value.signup.token)
    .putString(KEY_MANAGEMENT_ID, value.managementId)
    .putBoolean(KEY_ACCEPTED, value.accepted)
    .putBoolean(KEY_CONTINUE_EXISTING, value.continueExisting)
    .remove(KEY_LAST_NOTICE)
    .commit()

  override fun clearRegistrationCredentials(): Boolean = prefs
    .edit()
    .remove(KEY_REGISTRATION_ID)
    .remove(KEY_TOKEN)
    .remove(KEY_ACCEPTED)
    .remove(KEY_CONTINUE_EXISTING)
    .remove(KEY_LAST_NOTICE)
    .commit()

  /**
   * Has the same effect as clearRegistrationCredentials, but discards the commit result.
   */
  fun clearRegistration() { clearRegistrationCredentials() }

  /**
   * A parse problem returns null instead of throwing, and the stored text is left in place. Such
   * problems include a missing field, a wrong type, or a stage name that no PhoneBindingStage
   * constant matches.
   */
  override fun pendingPhoneBinding(): PendingPhoneBinding? {
    val text = prefs.getString(KEY_PENDING_PHONE_BINDING, null) ?: return null
    return runCatching {
      val root = JSONObject(text)
      val completionJson = root.getJSONObject("completion")
      val bindingJson = completionJson.getJSONObject("binding")
      val binding = MobileAttemptBinding(
        jobId = bindingJson.getString("job_id"),
        deploymentId = bindingJson.getString("deployment_id"),
        enrollmentId = bindingJson.getString("enrollment_id"),
        registrationId = bindingJson.getString("registration_id"),
        attemptGeneration = bindingJson.getInt("attempt_generation"),
        deliveryId = bindingJson.getString("delivery_id"),
      )
      // The ingest URL and secret come back as null when they are absent or blank. This matches
      // savePendingPhoneBinding, which leaves them out when null.
      PendingPhoneBinding(
        completion = MobileCompletion(
          completionId = completionJson.getString("completion_id"),
          completionCode = completionJson.getString("completion_code"),
          operatorUrl = completionJson.getString("operator_url"),
          binding = binding,
        ),
        credentialId = root.getString("credential_id"),
        candidateToken = root.getString("candidate_token"),
        deviceLabel = root.getString("device_label"),
        stage = PhoneBindingStage.valueOf(root.getString("stage")),
        smsIngestUrl = root.optString("sms_ingest_url", "").takeIf { it.isNotBlank() },
        smsIngestSecret = root.optString("sms_ingest_secret", "").takeIf { it.isNotBlank() },
      )
    }.getOrNull()
  }

  /**
   * The JSON layout mirrors pendingPhoneBinding. stage is stored by enum name, so a renamed
   * PhoneBindingStage constant makes earlier saved bindings unreadable.
   */
  override fun savePendingPhoneBinding(value: PendingPhoneBinding): Boolean {
    val binding = value.completion.binding
    val root = JSONObject()
      .put(
        "completion",
        JSONObject()
          .put("completion_id", value.completion.completionId)
          .put("completion_code", value.completion.completionCode)
          .put("operator_url", value.completion.operatorUrl)
          .put(
            "binding",
            JSONObject()
              .put("job_id", binding.jobId)
              .put("deployment_id", binding.deploymentId)
              .put("enrollment_id", binding.enrollmentId)
              .put("registration_id", binding.registrationId)
              .put("attempt_generation", binding.attemptGeneration)
              .put("delivery_id", binding.deliveryId),
          ),
      )
      .put("credential_id", value.credentialId)
      .put("candidate_token", value.candidateToken)
      .put("device_label", value.deviceLabel)
      .put("stage", value.stage.name)
    // Null optional fields are left out instead of being written as JSON null.
    value.smsIngestUrl?.let { root.put("sms_ingest_url", it) }
    value.smsIngestSecret?.let { root.put("sms_ingest_secret", it) }
    return prefs.edit().putString(KEY_PENDING_PHONE_BINDING, root.toString()).commit()
  }

  override fun clearPendingPhoneBinding(): Boolean = prefs
    .edit()
    .remove(KEY_PENDING_PHONE_BINDING)
    .commit()

  /**
   * The message the last registration attempt ended with, or null. Cleared
   * by [save] and [clearRegistrationCredentials].
   */
  fun lastNotice(): String? = prefs.getString(KEY_LAST_NOTICE, null)

  /**
   * A null value removes the notice. The write uses apply, so no success flag is returned.
   */
  fun saveNotice(value: String?) {
    prefs.edit().also { e -> if (value == null) e.remove(KEY_LAST_NOTICE) else e.putString(KEY_LAST_NOTICE, value) }.apply()
  }

  companion object {
    private const val PREFS = "tenant_phone_signup"
    private const val KEY_REGISTRATION_ID = "signup_registration_id"
    private const val KEY_TOKEN = "signup_token"
    private const val KEY_MANAGEMENT_ID = "signup_management_id"
    private const val KEY_ACCEPTED = "signup_accepted"
    private const val KEY_CONTINUE_EXISTING = "signup_continue_existing"
    private const val KEY_INSTALL_ID = "signup_install_id"
    private const val KEY_LAST_NOTICE = "signup_last_notice"
    private const val KEY_PENDING_PHONE_BINDING = "signup_pending_phone_binding"

    /**
     * Returns true when either a filed signup or a pending phone binding exists in the current
     * add-shop namespace. Any exception while opening or reading the store gives false.
     */
    fun inProgress(context: Context): Boolean =
      runCatching { val store = AndroidSignupStore(context, AddShopMode.namespace(context)); store.current() != null || store.pendingPhoneBinding() != null }.getOrDefault(false)
  }
}
