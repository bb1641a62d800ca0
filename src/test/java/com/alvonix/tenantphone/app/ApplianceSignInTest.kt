/*
 * Exercises appliance sign-in through the app's real container against local appliance stubs. Each
 * test starts stubs through appliance(), which records them so stop() shuts them all down
 * afterwards. The Android keystore stub is installed before each test. The tests show sign-in
 * storing origin, token, secret and id only on success, and each failure mapping to its own
 * Failure value.
 */
package com.alvonix.tenantphone.app

import com.alvonix.tenantphone.core.ApiException
import com.alvonix.tenantphone.core.ApplianceSignIn.Failure
import com.alvonix.tenantphone.core.ApplianceSignIn.SignInError
import com.alvonix.tenantphone.stubs.AndroidKeyStoreStub
import com.alvonix.tenantphone.stubs.ApplianceStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApplianceSignInTest {
    private val container = (RuntimeEnvironment.getApplication() as PhoneApp).container
    private val stubs = mutableListOf<ApplianceStub>()

    /**
     * Starts a stub with shopId as its shop (none when null), password "pw" and an optional login
     * challenge kind, and returns its URL for use as the origin.
     */
    private fun appliance(shopId: String?, challenge: String? = null) =
        ApplianceStub(shopId, "pw", challenge).start().also { stubs += it as ApplianceStub }.url

    @Before
    fun keystore() = AndroidKeyStoreStub.install()

    @After
    fun stop() = stubs.forEach { it.stop() }

    /**
     * Runs a sign-in that is expected to fail and unwraps its Failure. A success, or any other
     * exception, fails the cast and so fails the test.
     */
    private fun failure(id: String, password: String, origin: String?): Failure {
        val error = runCatching { container.signIn.signIn(id, password, container.deviceLabel, origin) }.exceptionOrNull()
        return (error as SignInError).failure
    }

    @Test
    fun signInLeavesOriginTokenAndSecretInTheStore() {
        val origin = appliance("shop-a")
        // The id is passed with spaces around it, yet the stored management user id is "shop-a",
        // so sign-in trims it.
        assertEquals(origin, container.signIn.signIn(" shop-a ", "pw", container.deviceLabel, origin))
        val store = container.tokenStore
        assertEquals(origin, store.applianceOrigin)
        assertEquals("shop-a", store.managementUserId)
        // The stored ingest secret must equal what the appliance reports for the stored token.
        assertEquals(store.ingestSecret, container.appliance.ingestSecret(origin, store.applianceToken!!))
    }

    @Test
    fun statusShowsTheChallengeAndAnAnswerClearsIt() {
        val origin = appliance("shop-a", challenge = "captcha")
        container.signIn.signIn("shop-a", "pw", container.deviceLabel, origin)
        val token = container.tokenStore.applianceToken!!
        val status = container.appliance.status(origin, token)
        val challenge = status.asLoginChallenge()
        assertTrue(challenge.active)
        assertEquals("captcha", challenge.challengeKind)
        assertTrue(challenge.imageB64!!.isNotEmpty())
        assertFalse(status.fullyConnected)

        status.answerWith(container.appliance, origin, token, "x7k2")
        val after = container.appliance.status(origin, token)
        assertFalse(after.challengeWaiting)
        assertTrue(after.fullyConnected)
        // Answering the same challenge a second time is refused with 409.
        val again = runCatching { status.answerWith(container.appliance, origin, token, "x7k2") }.exceptionOrNull()
        assertEquals(409, (again as ApiException).httpStatus)
    }

    @Test
    fun eachFailureIsToldApartAndLeavesTheStoreAsItWas() {
        assertEquals(Failure.WrongShop, failure("shop-a", "pw", appliance("shop-b")))
        assertEquals(Failure.CannotConfirmShop, failure("shop-a", "pw", appliance(null)))
        val origin = appliance("shop-a")
        assertEquals(Failure.BadPassword, failure("shop-a", "wrong", origin))
        assertEquals(Failure.UnusableId, failure("not an id!", "pw", null))
        // An origin with a path counts as unreachable, as does the right origin once every stub is
        // stopped.
        assertEquals(Failure.Unreachable, failure("shop-a", "pw", "$origin/elsewhere"))
        stubs.forEach { it.stop() }
        assertEquals(Failure.Unreachable, failure("shop-a", "pw", origin))
        // None of the failures above wrote anything to the store.
        assertNull(container.tokenStore.applianceOrigin)
        assertNull(container.tokenStore.managementUserId)
    }
}
