/*
 * Checks the generated view bindings under Robolectric. Each activity layout must inflate and
 * expose its views under the expected ids. Inflating with attach must add the root to the parent.
 * Binding a root that lacks one of the layout's views must fail with a NullPointerException naming
 * the missing id.
 */
package com.alvonix.tenantphone.app

import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import com.alvonix.tenantphone.app.databinding.ActivityDashboardBinding
import com.alvonix.tenantphone.app.databinding.ActivityHomeBinding
import com.alvonix.tenantphone.app.databinding.ActivityLoginBinding
import com.alvonix.tenantphone.app.databinding.ActivityPairingBinding
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    private val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication() as PhoneApp)

    @Test
    fun everyLayoutInflatesAndBindsEveryView() {
        val login = ActivityLoginBinding.inflate(inflater)
        // Each pair compares a binding field's id with the R id it is bound to.
        assertEquals(R.id.login_submit, login.loginSubmit.id)
        assertEquals(R.id.login_password, login.loginPassword.id)
        val home = ActivityHomeBinding.inflate(inflater)
        assertEquals(R.id.home_rows, home.homeRows.id)
        val pairing = ActivityPairingBinding.inflate(inflater)
        assertEquals(R.id.tenant_request_status, pairing.tenantRequestStatus.id)
        assertEquals(R.id.captcha_image, pairing.captchaImage.id)
        val dashboard = ActivityDashboardBinding.inflate(inflater)
        assertEquals(R.id.dashboard_web, dashboard.dashboardWeb.id)
    }

    @Test
    fun attachingAddsTheRootToTheParent() {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val binding = ActivityHomeBinding.inflate(inflater, parent, true)
        assertSame(parent, binding.root.parent)
    }

    @Test
    fun aMissingViewIsNamed() {
        val root = ActivityLoginBinding.inflate(inflater).root
        // A login root lacks the home layout's views, so bind() fails, and its message ends with
        // the resource name of a missing view, here home_account.
        val error = runCatching { ActivityHomeBinding.bind(root) }.exceptionOrNull()
        assertTrue(error is NullPointerException)
        assertTrue(error!!.message!!.endsWith("id/home_account"))
    }
}
