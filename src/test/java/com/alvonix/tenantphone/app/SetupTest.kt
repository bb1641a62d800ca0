/*
 * Drives SetupCoordinator end to end against a setup-service stub and an appliance stub over HTTP.
 * The service knows shop-a and shop-r, both served by the one appliance. wire() installs the
 * keystore stub and rebuilds the app container against the service stub's URL before each test,
 * and stop() shuts both stubs down. Some tests build their own coordinator around a gateway or
 * appliance API that fails on purpose, to check which saved state lets a retry resume: the filed
 * signup, the account input's request id and a Verified phone binding.
 */
package com.alvonix.tenantphone.app

import com.alvonix.tenantphone.core.ApiException
import com.alvonix.tenantphone.core.ApplianceApi
import com.alvonix.tenantphone.core.ChallengeSubmission
import com.alvonix.tenantphone.core.FiledSignup
import com.alvonix.tenantphone.core.HttpApplianceApi
import com.alvonix.tenantphone.core.MobileAttemptBinding
import com.alvonix.tenantphone.core.MobileSetupGateway
import com.alvonix.tenantphone.core.PhoneBindingStage
import com.alvonix.tenantphone.core.SetupCoordinator
import com.alvonix.tenantphone.core.SetupSnapshot
import com.alvonix.tenantphone.core.SignupFiler
import com.alvonix.tenantphone.core.SignupState
import com.alvonix.tenantphone.core.WalletType
import com.alvonix.tenantphone.stubs.AndroidKeyStoreStub
import com.alvonix.tenantphone.stubs.ApplianceStub
import com.alvonix.tenantphone.stubs.SetupServiceStub
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val app = RuntimeEnvironment.getApplication() as PhoneApp
    private val appliance = ApplianceStub("shop-a", "pw").start() as ApplianceStub
    /**
     * shop-r is also in the second set; the tests show continueSetup reporting it Ready and
     * startNewShop rejecting it with 409.
     */
    private val service = SetupServiceStub(mapOf("shop-a" to appliance.url, "shop-r" to appliance.url), setOf("shop-r"))
        .start() as SetupServiceStub

    @Before
    fun wire() {
        AndroidKeyStoreStub.install()
        app.rebuildWithBaseUrl(service.url)
    }

    @After
    fun stop() {
        appliance.stop()
        service.stop()
    }

    /**
     * Casts to Current, failing the test on any other snapshot.
     */
    private fun current(snapshot: SetupSnapshot) = snapshot as SetupSnapshot.Current

    /** continueSetup, account input and a challenge answer: the shop waits for its phone. */
    private fun toPhoneBinding(setup: SetupCoordinator): SetupSnapshot {
        // After account input and the answer "x7k2", the coordinator waits for the worker, and
        // refresh() should then find the shop waiting for its phone.
        assertEquals(SignupState.AccountInputRequired, current(setup.continueSetup("shop-a")).state)
        val challenged = current(setup.submitAccountInput("pw", "reddy-1", "Abebe", "+251911223344", WalletType.TELEBIRR))
        assertEquals(SignupState.ChallengeRequired, challenged.state)
        assertEquals(ChallengeSubmission.WaitingForWorker, setup.submitChallengeAnswer(challenged.challenge!!, "x7k2"))
        return setup.refresh()
    }

    @Test
    fun aNewShopIsSetUpToARunningPhone() {
        val setup = app.container.setupCoordinator
        assertEquals(SignupState.PhoneBindingRequired, current(toPhoneBinding(setup)).state)
        // finishPhoneBinding binds this phone and reports Running with the appliance URL and the
        // management id.
        assertEquals(SetupSnapshot.Running(appliance.url, "shop-a"), setup.finishPhoneBinding())
        val tokens = app.container.tokenStore
        assertEquals(appliance.url, tokens.applianceOrigin)
        assertEquals("shop-a", tokens.managementUserId)
        // The stored token must work for a status call, and the stored ingest secret must let an
        // SMS be forwarded and recorded by the appliance.
        HttpApplianceApi().status(appliance.url, tokens.applianceToken!!)
        HttpApplianceApi().forwardSms(appliance.url, tokens.ingestSecret!!, "sms:1", "127", "paid", 1)
        assertEquals(1, appliance.received().size)
        // A finished setup leaves neither a filed signup nor a pending binding behind.
        assertNull(app.container.signupStore.load())
        assertNull(app.container.signupStore.pendingPhoneBinding())
    }

    @Test
    fun theManagementIdFallsBackAndTheServiceDecidesTheStart() {
        val setup = app.container.setupCoordinator
        // A blank id with nothing given before asks for a management id.
        assertEquals(SetupSnapshot.ManagementIdRequired, setup.continueSetup("  "))
        // shop-z is unknown to the service, so it is Unavailable.
        assertEquals(SetupSnapshot.Unavailable, setup.continueSetup("shop-z"))
        // A blank id now falls back to the last id given, shop-z, and is again Unavailable instead
        // of asking for an id.
        assertEquals(SetupSnapshot.Unavailable, setup.continueSetup(" "))
        // An already-ready shop comes back as Ready with the appliance host, not its full URL.
        assertEquals(SignupState.Ready(URI(appliance.url).host, "shop-r"), current(setup.continueSetup("shop-r")).state)
        // Starting shop-r as a new shop is refused by the service with 409.
        assertEquals(409, (runCatching { setup.startNewShop("shop-r") }.exceptionOrNull() as ApiException).httpStatus)
    }

    @Test
    fun aStaleRegistrationIsClearedAndFiledAgain() {
        val setup = app.container.setupCoordinator
        setup.continueSetup("shop-a")
        val first = app.container.signupStore.load()!!.signup
        // Once the service forgets the registration, refresh() files a new one: the state restarts
        // at account input and the saved signup differs.
        service.forget("shop-a")
        assertEquals(SignupState.AccountInputRequired, current(setup.refresh()).state)
        assertNotEquals(first, app.container.signupStore.load()!!.signup)
    }

    @Test
    fun aFailedAnswerIsDecidedByTheServersChallenge() {
        val setup = app.container.setupCoordinator
        setup.continueSetup("shop-a")
        val challenge = current(setup.submitAccountInput("pw", "r", "A", "+251911223344", WalletType.EBIRR)).challenge!!
        // A blank answer gives RetryAnswer, so the same challenge may be answered again.
        assertEquals(ChallengeSubmission.RetryAnswer, setup.submitChallengeAnswer(challenge, " "))
        service.rotateChallenge("shop-a")
        // After the service rotates the challenge, answering the old one gives WaitForChallenge.
        assertEquals(ChallengeSubmission.WaitForChallenge, setup.submitChallengeAnswer(challenge, "x"))
        val fresh = current(setup.refresh()).challenge!!
        // The rotated challenge requires the answer to be re-entered.
        assertTrue(current(setup.refresh()).answerReentryRequired)
        assertEquals(ChallengeSubmission.WaitingForWorker, setup.submitChallengeAnswer(fresh, "x"))
        // Answering the fresh challenge twice gives WaitingForWorker both times, so a repeat is
        // not an error.
        assertEquals(ChallengeSubmission.WaitingForWorker, setup.submitChallengeAnswer(fresh, "x"))
    }

    @Test
    fun aResentAccountInputKeepsItsRequestIdAcrossARefresh() {
        var lost = true
        val client = app.container.signupClient
        // A gateway that delivers the account input and then throws once, like a response lost
        // after the service received the input.
        val flaky = object : MobileSetupGateway by client {
            override fun sendAccountInput(signupSession: FiledSignup, managementPassword: String, reddyUsername: String,
                                          expectedReceiverName: String, walletPhone: String, walletType: WalletType,
                                          requestId: String) {
                client.sendAccountInput(signupSession, managementPassword, reddyUsername, expectedReceiverName,
                    walletPhone, walletType, requestId)
                if (lost) throw ApiException("connection lost").also { lost = false }
            }
        }
        val store = app.container.signupStore
        // The one signup store serves as both the signup ledger and the recovery store; "i", "v"
        // and "P" fill the remaining string arguments.
        val setup = SetupCoordinator(flaky, store, store, app.container.appliance, app.container.tokenStore, "i", "v", "P")
        setup.continueSetup("shop-a")
        val send = { setup.submitAccountInput("pw", "r", "A", "+251911223344", WalletType.EBIRR) }
        assertTrue(runCatching(send).exceptionOrNull() is ApiException)
        setup.refresh()
        // After refresh the resend is answered with ChallengeRequired, though the service already
        // took the first send.
        assertEquals(SignupState.ChallengeRequired, current(send()).state)
    }

    @Test
    fun aBindingResumesFromVerifiedAndAnExpiredOneStartsOver() {
        var confirmFails = true
        val http = HttpApplianceApi()
        // An appliance API whose confirmPhoneBinding fails while confirmFails is set and delegates
        // everything else.
        val flaky = object : ApplianceApi by http {
            override fun confirmPhoneBinding(applianceOrigin: String, binding: MobileAttemptBinding,
                                             credentialId: String, candidateToken: String): String =
                if (confirmFails) throw ApiException("connection lost")
                else http.confirmPhoneBinding(applianceOrigin, binding, credentialId, candidateToken)
        }
        val store = app.container.signupStore
        val setup = SetupCoordinator(app.container.signupClient, store, store, flaky, app.container.tokenStore, "i", "v", "P")
        toPhoneBinding(setup)
        assertTrue(runCatching { setup.finishPhoneBinding() }.exceptionOrNull() is ApiException)
        // Prepare and verify succeeded before confirm failed, so the saved binding is at stage
        // Verified, and refresh still asks for phone binding.
        assertEquals(PhoneBindingStage.Verified, store.pendingPhoneBinding()!!.stage)
        assertEquals(SignupState.PhoneBindingRequired, current(setup.refresh()).state)

        // With the appliance's bindings expired, finishPhoneBinding drops the Verified binding and
        // reports PhoneBindingRequired, so binding starts over.
        appliance.expireBindings()
        confirmFails = false
        assertEquals(SignupState.PhoneBindingRequired, current(setup.finishPhoneBinding()).state)
        assertNull(store.pendingPhoneBinding())

        confirmFails = true
        assertTrue(runCatching { setup.finishPhoneBinding() }.exceptionOrNull() is ApiException)
        // A fresh attempt fails at confirm again; its saved Verified binding is kept to compare
        // with what the retry stores.
        val verified = store.pendingPhoneBinding()!!
        confirmFails = false
        // The retry succeeds, and the token store ends up with the saved binding's candidate token
        // and SMS ingest secret, so the resume reuses them instead of minting new ones.
        assertEquals(SetupSnapshot.Running(appliance.url, "shop-a"), setup.finishPhoneBinding())
        assertEquals(verified.candidateToken, app.container.tokenStore.applianceToken)
        assertEquals(verified.smsIngestSecret, app.container.tokenStore.ingestSecret)
    }

    @Test
    fun aFilingIsSavedFirstSoARetryReusesIt() {
        val store = app.container.signupStore
        var calls = 0
        // The register lambda fails only on its first call, like a filing whose answer never came.
        val filer = SignupFiler(store) { _, _, _ -> if (++calls == 1) throw ApiException("no answer") else SignupState.Waiting }
        assertTrue(runCatching { filer.file("shop-a", allowAlternate = false) }.exceptionOrNull() is ApiException)
        val saved = store.load()!!
        // The failed filing is still saved, marked not accepted.
        assertEquals(false, saved.accepted)
        // Retrying reuses the saved signup, and the success marks it accepted.
        assertEquals(saved.signup, filer.file("shop-a", allowAlternate = false).signup)
        assertEquals(true, store.load()!!.accepted)
        // A different allowAlternate makes the saved signup unusable, so a new one is minted.
        assertNotEquals(saved.signup, filer.file("shop-a", allowAlternate = true).signup)
    }
}
