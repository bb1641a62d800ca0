/*
 * Runs SetupConnectionsClient against an appliance stub over real HTTP, without Robolectric. Each
 * test instance starts a fresh stub and, at construction, logs in with "pw" and mints a device
 * token labelled "Phone"; stop() shuts the stub down afterwards. Posts carry a request id and the
 * last fetched revision, and the client's errors are SetupApiException.
 */
package com.alvonix.tenantphone.app

import com.alvonix.tenantphone.core.HttpApplianceApi
import com.alvonix.tenantphone.stubs.ApplianceStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SetupConnectionsTest {
    private val stub = ApplianceStub("shop-a", "pw").start()
    private val api = HttpApplianceApi()
    private val token = api.mintDeviceToken(stub.url, api.login(stub.url, "pw"), "Phone")
    private val client = SetupConnectionsClient()

    @After
    fun stop() = stub.stop()

    /**
     * Runs a call that is expected to fail and casts its error to SetupApiException, failing the
     * test for any other outcome.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull() as SetupApiException

    @Test
    fun anActionPostMovesTheStateAndTheRevision() {
        val before = client.fetch(stub.url, token)
        assertEquals(TelegramUiMode.NOT_CONNECTED, SetupUiProjector.telegramMode(before.telegram.state))
        assertEquals(listOf(EligibleWithdrawalWorker("w-1", "Worker 1", "telebirr", true)), before.eligibleWorkers)
        client.post(stub.url, token, SetupAction.TELEGRAM_PAIR_START, "r1", before.revision)
        val after = client.fetch(stub.url, token)
        // A successful action raises the revision by exactly one, so the next post must send
        // after.revision.
        assertEquals(before.revision + 1, after.revision)
        assertEquals(TelegramUiMode.WAITING_FOR_PHRASE, SetupUiProjector.telegramMode(after.telegram.state))
        assertEquals(true, SetupUiProjector.deadlineIsUsable(after.telegram.pairingExpiresAt))
        client.post(stub.url, token, SetupAction.WITHDRAWAL_LOGIN_START, "r2", after.revision, mapOf("worker_id" to "w-1"))
        assertEquals(WithdrawalUiMode.VERIFYING, SetupUiProjector.withdrawalMode(client.fetch(stub.url, token).withdrawal.state, false))
    }

    @Test
    fun staleRevisionsBadTokensAndNoAnswerAreErrors() {
        val revision = client.fetch(stub.url, token).revision
        client.post(stub.url, token, SetupAction.TELEGRAM_PAIR_START, "r1", revision)
        // Reusing the revision from before that action is refused with 409 and error code
        // stale_revision.
        val stale = failure { client.post(stub.url, token, SetupAction.TELEGRAM_PAIR_CHECK, "r2", revision) }
        assertEquals(409, stale.status)
        assertEquals("stale_revision", stale.errorCode)
        assertEquals(401, failure { client.fetch(stub.url, "wrong") }.status)
        stub.stop()
        // With the stub stopped there is no HTTP answer, so the error carries no status.
        assertNull(failure { client.fetch(stub.url, token) }.status)
    }
}
