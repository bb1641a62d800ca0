/*
 * Each call to snapshot queries the battery, power and connectivity services and the permission
 * checker afresh and returns a new DeviceHealth, with no caching between calls. The tamper signals
 * and the last crash come from TamperSignalsCollector, TamperDetector and CrashMarker.
 */
package com.alvonix.tenantphone.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.alvonix.tenantphone.core.DeviceHealth
import com.alvonix.tenantphone.core.DeviceHealthProvider
import com.alvonix.tenantphone.core.NetworkType
import com.alvonix.tenantphone.core.TamperDetector

/**
 * Builds a [DeviceHealth] snapshot from live system state.
 *
 * The battery percentage is read from BATTERY_PROPERTY_CAPACITY; values
 * outside 0..100 are reported as null.
 */
class AndroidDeviceHealthProvider(private val context: Context) : DeviceHealthProvider {

  override fun snapshot(): DeviceHealth {
    val battery = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // POST_NOTIFICATIONS is only a runtime permission from Android 13 (TIRAMISU) on, so older
    // releases report notificationsPermission as true without checking. tamperSignals receives
    // TamperDetector's result for the collected signals.
    return DeviceHealth(
      appVersion = appVersion(),
      batteryPct = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        .takeIf { it in 0..100 },
      batteryCharging = battery.isCharging,
      networkType = networkType(),
      smsPermission = granted(Manifest.permission.RECEIVE_SMS),
      notificationsPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        granted(Manifest.permission.POST_NOTIFICATIONS),
      batteryOptimizationExempt = power.isIgnoringBatteryOptimizations(context.packageName),
      tamperSignals = TamperDetector.isTampered(TamperSignalsCollector.collect(context)),
      lastCrash = CrashMarker.read(context),
    )
  }

  private fun granted(perm: String): Boolean =
    ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED

  /**
   * Any exception from the package lookup, and a null versionName, both fall back to "unknown".
   */
  private fun appVersion(): String = runCatching {
    context.packageManager.getPackageInfo(context.packageName, 0).versionName
  }.getOrNull() ?: "unknown"

  private fun networkType(): NetworkType {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // When there is no active network, or its capabilities can't be read, the result is NONE.
    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
      ?: return NetworkType.NONE
    // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports reports WIFI. A
    // network with neither transport, such as Ethernet, reports UNKNOWN.
    return when {
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
      caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
      else -> NetworkType.UNKNOWN
    }
  }
}
