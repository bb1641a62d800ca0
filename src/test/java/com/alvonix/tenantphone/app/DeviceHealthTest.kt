/*
 * Checks that AndroidDeviceHealthProvider reads battery, network, permissions,
 * battery-optimisation exemption and the crash marker from system services, here faked by
 * Robolectric shadows. It also checks that TamperDetector flags any single signal.
 */
package com.alvonix.tenantphone.app

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import com.alvonix.tenantphone.core.DeviceHealth
import com.alvonix.tenantphone.core.NetworkType
import com.alvonix.tenantphone.core.TamperDetector
import com.alvonix.tenantphone.core.TamperSignals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DeviceHealthTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun snapshotReadsLiveState() {
        val battery = app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // A battery at 64 percent and charging should appear unchanged in the snapshot.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        shadowOf(battery).setIsCharging(true)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        // The active network has both cellular and Wi-Fi transports, and the expected type is
        // WIFI, so Wi-Fi wins.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(app.packageName, true)
        // Only RECEIVE_SMS is granted, hence smsPermission true and notificationsPermission false.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        // A crash is recorded first so that lastCrash is set. Its timestamp varies, so the
        // expected value copies it and only the suffix is checked below.
        CrashMarker.write(app, IllegalStateException("boom"))

        val health = AndroidDeviceHealthProvider(app).snapshot()
        // The version string must be "0.7.3", and tamper signals must read false in this
        // environment.
        assertEquals(
            DeviceHealth("0.7.3", 64, true, NetworkType.WIFI, smsPermission = true, notificationsPermission = false,
                batteryOptimizationExempt = true, tamperSignals = false, lastCrash = health.lastCrash),
            health,
        )
        assertTrue(health.lastCrash!!.endsWith("|java.lang.IllegalStateException: boom"))
    }

    @Test
    fun unknownBatteryAndNoNetworkAreReported() {
        val battery = app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Int.MIN_VALUE is what BatteryManager returns for an unknown property; the provider must
        // report it as a null battery percentage.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, Int.MIN_VALUE)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No default network and no capabilities must map to NONE.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null)
        val health = AndroidDeviceHealthProvider(app).snapshot()
        assertNull(health.batteryPct)
        assertEquals(NetworkType.NONE, health.networkType)
        // Nothing wrote a crash marker in this test, so lastCrash is null.
        assertNull(health.lastCrash)
    }

    @Test
    fun anySingleTamperSignalCounts() {
        // Release-keys tags with every flag false is the untampered baseline; each case below
        // flips exactly one signal.
        val clean = TamperSignals("release-keys", false, false, false)
        assertFalse(TamperDetector.isTampered(clean))
        listOf(clean.copy(buildTags = "dev,test-keys"), clean.copy(suBinaryPresent = true),
            clean.copy(rootManagementAppPresent = true), clean.copy(debuggerAttached = true))
            .forEach { assertTrue(it.toString(), TamperDetector.isTampered(it)) }
    }
}
