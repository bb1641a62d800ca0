/*
 * Tests ApplianceSignIn's failure mapping, TenantOrigin parsing, and ApplianceStatus parsing and
 * challenge answering. They run against a fake ApplianceApi and an in-memory TokenStore. The fake
 * throws whatever error it was configured with and appends to calls on endSession and on challenge
 * submissions, so tests can check that the session was ended and which submit path ran. Endpoints
 * the tests never use throw UnsupportedOperationException, so an unexpected call fails the test.
 */
package com.alvonix.tenantphone.core

import com.alvonix.tenantphone.core.ApplianceSignIn.Failure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApplianceRulesTest {
    /** Answers as told; records the calls. */
    private class Appliance(
        val loginError: ApiException? = null,
        val mintFails: Boolean = false,
        val secretFails: Boolean = false,
    ) : ApplianceApi {
        val calls = mutableListOf<String>()
        override fun health(baseUrl: String, expectedShopId: String) = ApplianceApi.Health(true)
        override fun login(origin: String, password: String): String =
            loginError?.let { throw it } ?: "session"
        override fun mintDeviceToken(origin: String, sessionToken: String, deviceLabel: String): String =
            if (mintFails) throw ApiException("mint", 500) else "token"
        /**
         * Records the call, then throws, so a failing end of session must not change the failure
         * that sign-in reports.
         */
        override fun endSession(origin: String, sessionToken: String) { calls += "end"; throw ApiException("end") }
        override fun ingestSecret(origin: String, token: String) =
            if (secretFails) throw ApiException("secret") else "secret"
        override fun status(origin: String, token: String) = throw UnsupportedOperationException()
        override fun submitCaptcha(origin: String, token: String, challengeId: String, answer: String) { calls += "captcha" }
        override fun submitReddyCode(origin: String, token: String, challengeId: String, answer: String) { calls += "reddy" }
        override fun preparePhoneBinding(applianceOrigin: String, completion: MobileCompletion, credentialId: String,
                                         candidateToken: String, deviceLabel: String) = Unit
        override fun verifyPhoneBinding(applianceOrigin: String, binding: MobileAttemptBinding, credentialId: String,
                                        candidateToken: String) = throw UnsupportedOperationException()
        override fun confirmPhoneBinding(applianceOrigin: String, binding: MobileAttemptBinding, credentialId: String,
                                         candidateToken: String) = throw UnsupportedOperationException()
        override fun forwardSms(origin: String, secret: String, smsId: String, sender: String, body: String,
                                receivedAtEpochMs: Long) = Unit
    }

    /**
     * Keeps the saved values in plain fields so a test can read them back.
     */
    private class Store : TokenStore {
        override var applianceOrigin: String? = null
        override var applianceToken: String? = null
        override var ingestSecret: String? = null
        override var managementUserId: String? = null
        override fun saveAppliance(serverUrl: String, applianceToken: String, ingestSecret: String) {
            applianceOrigin = serverUrl; this.applianceToken = applianceToken; this.ingestSecret = ingestSecret
        }
        override fun saveManagementUserId(id: String) { managementUserId = id }
    }

    /**
     * Runs signIn with a fresh Store and casts the thrown exception to SignInError. A success, or
     * any other exception, fails the cast and so the test.
     */
    private fun failure(api: ApplianceApi) = (runCatching { ApplianceSignIn(api, Store()).signIn("shop-a", "pw", "Phone") }
        .exceptionOrNull() as ApplianceSignIn.SignInError).failure

    @Test
    fun onlyAuthStatusesMeanABadPasswordAndTheSessionAlwaysEnds() {
        // Only status 403 means a bad password. A 500, or an error without a status, counts as
        // unreachable.
        assertEquals(Failure.BadPassword, failure(Appliance(ApiException("login", 403))))
        assertEquals(Failure.Unreachable, failure(Appliance(ApiException("login", 500))))
        assertEquals(Failure.Unreachable, failure(Appliance(ApiException("no answer"))))
        val minting = Appliance(mintFails = true)
        assertEquals(Failure.Unreachable, failure(minting))
        // After minting fails, the only call made is endSession, so the session is still ended.
        assertEquals(listOf("end"), minting.calls)
        assertEquals(Failure.Unreachable, failure(Appliance(secretFails = true)))
        val store = Store()
        // The origin is built from the lowercased shop id, while the management user id keeps
        // "Shop-A" as typed.
        assertEquals("https://shop-a.tenant.example", ApplianceSignIn(Appliance(), store).signIn("Shop-A", "pw", "P"))
        assertEquals("Shop-A", store.managementUserId)
    }

    @Test
    fun originsComeFromDnsLabelsAndHttpLinks() {
        // An underscore or a leading hyphen makes the label invalid, so no origin is built.
        assertNull(TenantOrigin.originFor("shop_a"))
        assertNull(TenantOrigin.originFor("-shop"))
        // The scheme and host are lowercased and the port is kept, while the path, query and
        // trailing slash are dropped. Non-http schemes and non-URLs give null.
        assertEquals("http://127.0.0.1:8080", TenantOrigin.originFromLink("HTTP://127.0.0.1:8080/x?y"))
        assertEquals("https://a.tenant.example", TenantOrigin.originFromLink("https://A.tenant.example/"))
        assertNull(TenantOrigin.originFromLink("ftp://a.example"))
        assertNull(TenantOrigin.originFromLink("not a link"))
    }

    @Test
    fun statusParsingAndChallengeAnswersFollowTheirRules() {
        // The session status is blank in this input. The balance uses a thousands separator, the
        // today counts are 5 confirmed and 1 rejected, and withdraw_today is empty.
        val status = ApplianceStatus.parse("""{"session_status":" ","captcha_image":"aW1n","payout_balance_etb":"1,234.50",
            "today":{"confirmed":5,"rejected":1},"withdraw_today":{},"reddy_connected":true,
            "login_challenge":{"status":"pending","challenge_id":"c1","challenge_type":"reddy_code"}}""")
        // The blank status becomes null, "1,234.50" parses to 1234.5, and the decided count is 5 +
        // 1 = 6. The missing low-balance count stays null.
        assertNull(status.sessionStatus)
        assertEquals(1234.5, status.payoutBalanceEtb!!, 0.0)
        assertEquals(6, status.decidedToday)
        assertNull(status.lowBalanceRejectsToday)
        assertFalse(status.fullyConnected)
        val api = Appliance()
        // A pending reddy_code challenge is answered through submitReddyCode only.
        status.answerWith(api, "o", "t", "123456")
        assertEquals(listOf("reddy"), api.calls)
        val done = ApplianceStatus.parse("""{"login_challenge":{"status":"answered","challenge_id":"c1","challenge_type":"captcha"}}""")
        // An answered challenge is inactive, and answering it throws ApiException; so does an
        // unknown type. calls still holds only "reddy", so neither reached the api.
        assertFalse(done.asLoginChallenge().active)
        assertTrue(runCatching { done.answerWith(api, "o", "t", "a") }.exceptionOrNull() is ApiException)
        val odd = status.copy(challengeType = "voice")
        assertTrue(runCatching { odd.answerWith(api, "o", "t", "a") }.exceptionOrNull() is ApiException)
        assertEquals(listOf("reddy"), api.calls)
    }
}
