package com.alvonix.tenantphone.core

/** One snapshot of the phone's health. [tamperSignals] is true when any tamper signal is present. */
data class DeviceHealth(
    val appVersion: String,
    val batteryPct: Int?,
    val batteryCharging: Boolean,
    val networkType: NetworkType,
    val smsPermission: Boolean,
    val notificationsPermission: Boolean,
    val batteryOptimizationExempt: Boolean,
    val tamperSignals: Boolean,
    val lastCrash: String?,
)
