/*
 * Gathers four device-tamper indicators into one TamperSignals value: build tags, known su file
 * paths, installed root-management packages and an attached debugger. Every call to collect
 * re-reads all of them, and nothing is cached.
 */
package com.alvonix.tenantphone.app

import android.content.Context
import android.os.Build
import android.os.Debug
import com.alvonix.tenantphone.core.TamperSignals
import java.io.File

/**
 * Best-effort root/tamper heuristics.
 * None of these are definitive on their own — they're signals, not proof.
 */
object TamperSignalsCollector {

    private val SU_PATHS = listOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/system/app/Superuser.apk",
    )

    private val ROOT_PACKAGES = listOf(
        "com.topjohnwu.magisk",
        "eu.chainfire.supersu",
        "com.noshufou.android.su",
        "com.koushikdutta.superuser",
        "com.thirdparty.superuser",
    )

    fun collect(context: Context): TamperSignals {
        // A null Build.TAGS becomes an empty string, so the field is never null.
        return TamperSignals(
            buildTags = Build.TAGS ?: "",
            suBinaryPresent = SU_PATHS.any { File(it).exists() },
            rootManagementAppPresent = ROOT_PACKAGES.any { isInstalled(context, it) },
            debuggerAttached = Debug.isDebuggerConnected(),
        )
    }

    /**
     * Any exception from getPackageInfo, including a package that is not found, counts as not
     * installed.
     */
    private fun isInstalled(context: Context, pkg: String): Boolean =
        runCatching { context.packageManager.getPackageInfo(pkg, 0); true }.getOrDefault(false)
}
