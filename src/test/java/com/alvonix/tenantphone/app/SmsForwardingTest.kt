/*
 * Runs SMS forwarding end to end against local appliance stubs. SmsRadio delivers an incoming SMS
 * to the app, the container's smsThread forwards it, and each ApplianceStub records the bodies
 * posted to it. The tests cover a single signed-in shop and a shop added through AddShopMode and
 * the setup coordinator, bound to its own SIM. They also cover SmsForwarder's retry, hold, reroute
 * and quarantine rules over SqliteSmsOutbox, and the outbox's durability across instances. The
 * keystore stub is installed before each test, and both stubs are stopped after it.
 */
package com.alvonix.tenantphone.app

import android.Manifest
import android.content.Context
import android.telephony.SubscriptionManager
import com.alvonix.tenantphone.core.AccountDirectory
import com.alvonix.tenantphone.core.HttpApplianceApi
import com.alvonix.tenantphone.core.SetupSnapshot
import com.alvonix.tenantphone.core.ShopAccount
import com.alvonix.tenantphone.core.SimBinding
import com.alvonix.tenantphone.core.SmsForwardRequest
import com.alvonix.tenantphone.core.SmsForwarder
import com.alvonix.tenantphone.core.SmsMessage
import com.alvonix.tenantphone.core.WalletType
import com.alvonix.tenantphone.stubs.AndroidKeyStoreStub
import com.alvonix.tenantphone.stubs.ApplianceStub
import com.alvonix.tenantphone.stubs.SetupServiceStub
import com.alvonix.tenantphone.stubs.SmsRadio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SmsForwardingTest {
    private val app = RuntimeEnvironment.getApplication() as PhoneApp
    /**
     * Both stubs start at construction, so their url is available when the accounts and sign-ins
     * below use it.
     */
    private val shopA = ApplianceStub("shop-a", "pw").start() as ApplianceStub
    private val shopB = ApplianceStub("shop-b", "pw").start() as ApplianceStub
    private val api = HttpApplianceApi()

    @Before
    fun keystore() = AndroidKeyStoreStub.install()

    @After
    fun stop() = listOf(shopA, shopB).forEach { it.stop() }

    /**
     * Submitting an empty task to smsThread and waiting on it lets work already queued there run
     * before the assertions.
     */
    private fun receive(sender: String, body: String, subscriptionId: Int = 3) {
        SmsRadio.receive(app, sender, body, subscriptionId)
        app.container.smsThread.submit {}.get()
    }

    private fun bodies(stub: ApplianceStub) = stub.received().map { it.getString("body") }

    /**
     * Builds a ShopAccount whose ingest secret is fetched from the stub through login,
     * device-token minting and ingestSecret. A SIM binding is added only when a subscription id is
     * given.
     */
    private fun account(stub: ApplianceStub, id: String, subscriptionId: Int?) = ShopAccount(
        id, "install-$id", stub.url, "token", api.ingestSecret(stub.url, api.mintDeviceToken(stub.url, api.login(stub.url, "pw"), "P")),
        id, id, subscriptionId?.let { SimBinding(it, 0, null, null, 0) },
    )

    @Test
    fun aPaymentSmsReachesTheSignedInShopOnce() {
        app.container.signIn.signIn("shop-a", "pw", app.container.deviceLabel, shopA.url)
        // The same payment SMS arrives twice but is delivered once, and the message from the other
        // sender is not forwarded.
        receive("127", "You received 250.00 ETB")
        receive("127", "You received 250.00 ETB")
        receive("251911223344", "Hello")
        assertEquals(listOf("You received 250.00 ETB"), bodies(shopA))
        // The forwarded sms_id carries the "sms:" prefix, and nothing is left pending.
        assertTrue(shopA.received().single().getString("sms_id").startsWith("sms:"))
        assertEquals(0, app.container.smsForwarder.pendingCount())
        // The logger redacts the bearer token and the long digit run before writing, so the last
        // log line is exactly the redacted text.
        app.container.logger.w("bearer abc.123 failed for 0911223344")
        val logs = ShadowLog.getLogsForTag("TenantPhone").map { it.msg }
        assertTrue(logs.any { it.endsWith(" delivered") })
        assertEquals("bearer=[REDACTED] failed for [REDACTED]", logs.last())
    }

    @Test
    fun anAddedShopGetsTheSmsOfItsOwnSim() {
        // The setup service stub resolves "shop-b" to its appliance, and the app is rebuilt to use
        // that service.
        val service = SetupServiceStub(mapOf("shop-b" to shopB.url)).start()
        app.rebuildWithBaseUrl(service.url)
        app.container.signIn.signIn("shop-a", "pw", app.container.deviceLabel, shopA.url)
        val manager = app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        shadowOf(manager).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo())
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)

        // Add-shop mode starts with the only live SIM (subscription 7). Setup then runs through
        // account input, the challenge and phone binding before the mode is completed with the
        // pending SIM.
        AddShopMode.begin(app, SimReader.liveSims(app).single())
        val setup = app.container.setupCoordinator
        setup.continueSetup("shop-b")
        val challenge = (setup.submitAccountInput("pw", "r", "B", "0911223344", WalletType.EBIRR)
            as SetupSnapshot.Current).challenge!!
        setup.submitChallengeAnswer(challenge, "x")
        setup.finishPhoneBinding()
        AddShopMode.complete(app, app.container.accountStore, AddShopMode.pendingSim(app))
        service.stop()

        // wasAdding stays true after completion, and the namespace returns to the default "". The
        // first account has no SIM and the added one has subscription 7.
        assertTrue(AddShopMode.wasAdding)
        assertEquals("", app.container.namespace)
        assertEquals(listOf(null, 7), app.container.accountStore.accounts().map { it.sim?.subscriptionId })
        // Subscription 7 routes to shop B, and subscription 3, which no account is bound to,
        // routes to shop A, the account without a SIM.
        receive("127", "paid at B", subscriptionId = 7)
        receive("127", "paid at A", subscriptionId = 3)
        assertEquals(listOf("paid at B"), bodies(shopB))
        assertEquals(listOf("paid at A"), bodies(shopA))
    }

    @Test
    fun theForwardingRulesHold() {
        // The list is mutable so an account can be added mid-test, and the directory hands out a
        // copy on each call.
        val accounts = mutableListOf(account(shopA, "a", 3), account(shopB, "b", 7))
        val outbox = SqliteSmsOutbox(app)
        val forwarder = SmsForwarder(api, outbox, app.container.tokenStore, accounts = object : AccountDirectory {
            override fun accounts() = accounts.toList()
        })
        fun sms(id: String, sender: String, body: String, sim: Int?) = SmsMessage(id, sender, body, 1, sim)

        // A refusal is retried and, at MAX_ATTEMPTS, dropped; the message behind it waits, then goes.
        forwarder.enqueue(sms("poison", "+127", "", 3))
        forwarder.enqueue(sms("next", "EBIRR", "second", 3))
        // drain returns the number delivered. While the head keeps failing, the message behind it
        // stays queued, so if MAX_ATTEMPTS were 5 there would be four zero drains, then a fifth
        // that drops the head and delivers "next".
        repeat(SmsForwarder.MAX_ATTEMPTS - 1) { assertEquals(0, forwarder.drain()) }
        assertEquals(1, forwarder.drain())
        assertEquals(listOf("second"), bodies(shopA))
        // enqueue returns false when nothing is queued: for an id already seen, even after
        // delivery, and for this lowercase sender while the uppercase one above was taken.
        assertFalse(forwarder.enqueue(sms("next", "EBIRR", "second", 3)))
        assertFalse(forwarder.enqueue(sms("other", "ebirr", "not a payment sender", 3)))

        // Held messages: rerouted once their SIM has a shop, or assigned by hand.
        forwarder.enqueue(sms("held-9", "127", "sim nine", 9))
        forwarder.enqueue(sms("held-x", "127", "unknown sim", null))
        assertEquals(2, forwarder.heldCount())
        accounts += account(shopA, "a9", 9)
        // Once an account for subscription 9 exists, rerouteHeld moves one message. assignHeld
        // moves the other to account "b", and both then drain.
        assertEquals(1, forwarder.rerouteHeld())
        assertTrue(forwarder.assignHeld("held-x", "b"))
        assertEquals(2, forwarder.drain())

        // One shop down keeps its messages in order and blocks no other; a shop gone is quarantined.
        shopB.stop()
        // With shop B stopped, its two messages fail and stay pending in order, while "a1" still
        // reaches shop A. The message stamped with an unknown origin is quarantined.
        forwarder.enqueue(sms("b1", "127", "b first", 7))
        forwarder.enqueue(sms("b2", "127", "b second", 7))
        forwarder.enqueue(sms("a1", "127", "a again", 3))
        forwarder.enqueue(sms("gone", "127", "for a shop that left", null), "https://gone.tenant.example")
        assertEquals(1, forwarder.drain())
        assertEquals(listOf("b1", "b2"), outbox.pending().map { it.smsId })
        assertEquals(1, forwarder.quarantinedCount())
        // Shop A saw its messages in the order they were delivered across all three sections.
        assertEquals(listOf("second", "sim nine", "a again"), bodies(shopA))
    }

    @Test
    fun theOutboxIsDurableAndRemembersEverySmsId() {
        val outbox = SqliteSmsOutbox(app)
        // s1 has no origin but a subscription; s2 is stamped with an origin directly.
        outbox.enqueue(SmsForwardRequest("s1", "127", "one", 1, origin = null, subscriptionId = 3))
        outbox.enqueue(SmsForwardRequest("s2", "127", "two", 2, origin = "https://a.tenant.example"))
        // restamp changes s1's origin, and recordFailure returns the running failure count, so the
        // second call returns 2.
        outbox.restamp("s1", "https://b.tenant.example")
        outbox.recordFailure("s1")
        assertEquals(2, outbox.recordFailure("s1"))
        // A new instance over the same app reads the rows back in enqueue order, with s1's updated
        // origin.
        val reopened = SqliteSmsOutbox(app)
        assertEquals(listOf("https://b.tenant.example", "https://a.tenant.example"), reopened.pending().map { it.origin })
        // clear empties the pending rows, but hasSeen still remembers s2, so enqueuing it again is
        // refused.
        reopened.clear()
        assertTrue(reopened.pending().isEmpty())
        assertTrue(reopened.hasSeen("s2"))
        assertFalse(reopened.enqueue(SmsForwardRequest("s2", "127", "two", 2)))
    }
}
