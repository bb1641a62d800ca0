package com.alvonix.tenantphone.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** A preferences file whose keys and values are encrypted as [AndroidSignupStore]'s are. */
internal fun encryptedPrefs(context: Context, name: String): SharedPreferences = EncryptedSharedPreferences.create(
  context,
  name,
  MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
  EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
  EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
)
