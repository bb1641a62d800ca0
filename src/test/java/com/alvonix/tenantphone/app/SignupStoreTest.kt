/*
 * Checks that AndroidSignupStore persistence survives a new store instance over the same
 * Robolectric application: the signup, the pending phone binding, the install id and the last
 * notice. Clearing the registration credentials must keep the management id, the install id and
 * the binding. Stores built with a different namespace must not see each other's data. The
 * keystore stub is installed before each test, ahead of any store use.
 */
package com.alvonix.tenantphone.app

import org.robolectric.RuntimeEnvironment
import com.alvonix.tenantphone.core.FiledSignup
import com.alvonix.tenantphone.core.MobileAttemptBinding
import com.alvonix.tenantphone.core.MobileCompletion
import com.alvonix.tenantphone.core.PendingPhoneBinding
import com.alvonix.tenantphone.core.PhoneBindingStage
import com.alvonix.tenantphone.core.StoredSignup
import com.alvonix.tenantphone.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignupStoreTest {
    private val app = RuntimeEnvironment.getApplication() as PhoneApp
    /**
     * Management id "shop-a" is checked again after the registration is cleared, to show it is
     * kept apart from the signup record.
     */
    private val signup = StoredSignup(FiledSignup("reg-1", "tok-1"), "shop-a", accepted = false, continueExisting = false)
    /**
     * A Verified binding with the ingest URL and secret set. The second test copies it down to
     * Issued with both fields null, to show nulls round-trip.
     */
    private val binding = PendingPhoneBinding(
        completion = MobileCompletion("c1", "code", "https://shop-a.tenant.example",
            MobileAttemptBinding("job", "dep", "enr", "reg-1", 2, "del")),
        credentialId = "cred", candidateToken = "cand", deviceLabel = "Phone", stage = PhoneBindingStage.Verified,
        smsIngestUrl = "https://shop-a.tenant.example/api/sms/ingest", smsIngestSecret = "s3cret",
    )

    @Before
    fun keystore() = AndroidKeyStoreStub.install()

    @Test
    fun signupAndBindingSurviveANewInstance() {
        val store = AndroidSignupStore(app)
        // The save methods report success as a Boolean.
        assertTrue(store.save(signup))
        assertTrue(store.savePendingPhoneBinding(binding))
        val installId = store.installId()
        store.saveNotice("try again")

        // A fresh instance reads back what the first one wrote, so the values come from storage
        // and not from instance memory.
        val reopened = AndroidSignupStore(app)
        assertEquals(signup, reopened.load())
        assertEquals(binding, reopened.pendingPhoneBinding())
        assertEquals(installId, reopened.installId())
        assertEquals("try again", reopened.lastNotice())
        // inProgress is checked on the application itself. It is true while a signup or binding is
        // stored and false once both are cleared.
        assertTrue(AndroidSignupStore.inProgress(app))
    }

    @Test
    fun clearingTheRegistrationKeepsIdsAndBinding() {
        val store = AndroidSignupStore(app)
        store.save(signup)
        store.savePendingPhoneBinding(binding.copy(smsIngestUrl = null, smsIngestSecret = null, stage = PhoneBindingStage.Issued))
        val installId = store.installId()
        assertTrue(store.clearRegistrationCredentials())
        // After clearing, load returns null but managementId still answers "shop-a".
        assertNull(store.load())
        assertEquals("shop-a", store.managementId())
        assertEquals(installId, store.installId())
        assertEquals(PhoneBindingStage.Issued, store.pendingPhoneBinding()!!.stage)
        assertNull(store.pendingPhoneBinding()!!.smsIngestSecret)
        assertTrue(store.clearPendingPhoneBinding())
        assertFalse(AndroidSignupStore.inProgress(app))
    }

    @Test
    fun namespacesAreSeparateAndBlankIdsAreRefused() {
        val first = AndroidSignupStore(app)
        first.save(signup)
        // The second argument selects a namespace, and a new namespace sees none of the default
        // namespace's signup.
        val added = AndroidSignupStore(app, "shop-1234")
        assertNull(added.load())
        // A management id that is blank after trimming is refused. Surrounding spaces are trimmed
        // before the id is stored.
        assertFalse(added.saveManagementId("  "))
        assertTrue(added.saveManagementId(" shop-b "))
        assertEquals("shop-b", added.managementId())
        assertEquals("shop-a", first.managementId())
    }
}
