package com.alvonix.tenantphone.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import com.alvonix.tenantphone.core.SimBinding
import com.alvonix.tenantphone.core.SimInfo

/**
 * Reads the live SIM-subscription inventory from the OS via [SubscriptionManager].
 *
 * Only returns real data when [Manifest.permission.READ_PHONE_STATE] is granted;
 * otherwise returns an empty list.
 */
object SimReader {

    /** Whether READ_PHONE_STATE has been granted to this package. */
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_PHONE_STATE,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Enumerates the device's currently active SIM subscriptions.
     * Returns an empty list if the permission is absent or the telephony
     * subscription service is unavailable — never throws.
     */
    fun liveSims(context: Context): List<SimInfo> {
        // Without READ_PHONE_STATE the subscription list cannot be read, so this returns early.
        if (!hasPermission(context)) return emptyList()
        val manager =
            context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                // The safe cast turns a missing or unexpected service into an empty result instead
                // of a crash.
                as? SubscriptionManager ?: return emptyList()
        // Any exception while listing subscriptions yields an empty list, which keeps the
        // never-throws contract.
        return runCatching {
            manager.activeSubscriptionInfoList.orEmpty().map { info ->
                SimInfo(
                    subscriptionId = info.subscriptionId,
                    slotIndex = info.simSlotIndex,
                    // `carrierName` / `number` come back as platform types (CharSequence?/
                    // nullable String!) from a Java method; coerce to plain Kotlin values.
                    carrierName = info.carrierName?.toString().orEmpty(),
                    number = runCatching { info.number }.getOrNull()?.takeIf { it.isNotBlank() },
                )
            }
        }.getOrElse { emptyList() }
    }

    /**
     * A human-readable label for [sim], e.g.
     *   "SIM 1 · Ethio Telecom · …1234"
     * Carrier and number are omitted when unknown.
     */
    fun label(sim: SimInfo): String {
        // takeLast(4) returns the whole number when it is shorter than four characters.
        val tail = sim.number?.let { " · …${it.takeLast(4)}" }.orEmpty()
        val carrier = sim.carrierName?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
        // slotIndex is zero-based, so slot 0 is shown as "SIM 1".
        return "SIM ${sim.slotIndex + 1}$carrier$tail"
    }

    /**
     * An overload of [label] for a [SimBinding] rather than a live [SimInfo].
     */
    fun label(sim: SimBinding): String {
        // This keeps the same format as the SimInfo overload so both labels read alike.
        val tail = sim.number?.let { " · …${it.takeLast(4)}" }.orEmpty()
        val carrier = sim.carrierName?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
        return "SIM ${sim.slotIndex + 1}$carrier$tail"
    }

    /**
     * Best-effort extraction of a subscription id from an [Intent]. Checks the
     * known candidate extras in order and returns the first non-negative value
     * found, or null when none is present.
     */
    fun subscriptionIdOf(intent: Intent): Int? {
        val candidateKeys =
            listOf(
                SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                "subscription",
                "subscription_id",
            )
        for (key in candidateKeys) {
            if (intent.hasExtra(key)) {
                // If the extra is stored as a long, getIntExtra returns the -1 default, so the
                // long form is tried next.
                val value = intent.getIntExtra(key, -1)
                if (value >= 0) return value
                // toInt() keeps only the low 32 bits, so a long outside Int range can come out
                // negative and be skipped.
                val longValue = intent.getLongExtra(key, -1L).toInt()
                if (longValue >= 0) return longValue
            }
        }
        // A key that is present but holds a negative or non-numeric value is skipped.
        return null
    }
}
