/*
 * Checks SimReader against Robolectric's subscription manager, which is loaded with two active
 * subscriptions. One has a carrier name and number; the other has both blank. Reading SIMs needs
 * READ_PHONE_STATE and yields nothing without it. Labels combine the slot, the carrier and a
 * number suffix. Subscription ids are also read from broadcast intent extras.
 */
package com.alvonix.tenantphone.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.telephony.SubscriptionManager
import com.alvonix.tenantphone.core.SimBinding
import com.alvonix.tenantphone.core.SimInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SimReaderTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Subscription 3 in slot 0 has a carrier and number; subscription 7 in slot 1 has both fields
     * blank.
     */
    private fun installSims() {
        val manager = app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        shadowOf(manager).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0)
                .setCarrierName("Ethio Telecom").setNumber("+251911223344").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setCarrierName("")
                .setNumber("").buildSubscriptionInfo(),
        )
    }

    @Test
    fun liveSimsAreReadAndLabelled() {
        installSims()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertTrue(SimReader.hasPermission(app))
        val sims = SimReader.liveSims(app)
        // A blank number is read as null, while a blank carrier stays an empty string.
        assertEquals(listOf(SimInfo(3, 0, "Ethio Telecom", "+251911223344"), SimInfo(7, 1, "", null)), sims)
        // The label is "SIM" plus the slot index + 1. The carrier and the last four digits of the
        // number are added only when present; slot 0 with number ending 3344 gives "SIM 1 · … ·
        // …3344".
        assertEquals(listOf("SIM 1 · Ethio Telecom · …3344", "SIM 2"), sims.map(SimReader::label))
        // When the label comes from a SimBinding, its fourth field is used as the suffix, and a
        // suffix shorter than four digits ("12") is shown whole.
        assertEquals("SIM 2 · …12", SimReader.label(SimBinding(7, 1, null, "12", 0)))
    }

    @Test
    fun withoutPermissionNoSimIsRead() {
        installSims()
        // Without the grant, hasPermission is false and liveSims returns an empty list instead of
        // throwing.
        assertFalse(SimReader.hasPermission(app))
        assertTrue(SimReader.liveSims(app).isEmpty())
    }

    @Test
    fun subscriptionIdComesFromTheFirstUsableExtra() {
        // Int and Long extras are both accepted. An index of -1 is passed over for the next key,
        // and a non-numeric value gives null.
        assertEquals(4, SimReader.subscriptionIdOf(Intent().putExtra("subscription", 4)))
        assertEquals(5, SimReader.subscriptionIdOf(Intent().putExtra("subscription_id", 5L)))
        assertEquals(6, SimReader.subscriptionIdOf(
            Intent().putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1).putExtra("subscription_id", 6)))
        assertNull(SimReader.subscriptionIdOf(Intent().putExtra("subscription", "x")))
    }
}
