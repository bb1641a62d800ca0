// The start: runs the app under Robolectric from its manifest (the host creates PhoneApp), with the
// appliance and setup service stand-ins on loopback. It signs in, receives a payment SMS through
// the registered SMS receiver, and prints what the appliance stand-in then holds. See README.
package com.alvonix.tenantphone.stubs

import com.alvonix.tenantphone.app.PhoneApp
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        AndroidKeyStoreStub.install()
        val appliance = ApplianceStub("shop-a", "secret").start() as ApplianceStub
        val service = SetupServiceStub(mapOf("shop-a" to appliance.url)).start()
        try {
            val app = RuntimeEnvironment.getApplication() as PhoneApp
            app.rebuildWithBaseUrl(service.url)
            val container = app.container
            println("setup service stand-in at ${service.url}: shop-a is " +
                container.signupClient.continueStatus("shop-a").status)
            val origin = container.signIn.signIn("shop-a", "secret", container.deviceLabel, appliance.url)
            println("signed in to $origin as \"${container.deviceLabel}\"")
            SmsRadio.receive(app, "127", "You have received 250.00 ETB from ABEBE KEBEDE", subscriptionId = 1,
                sentAt = LocalDateTime.now(ZoneOffset.UTC))
            container.smsThread.submit {}.get()
            println("queued on the phone: ${container.smsForwarder.pendingCount()}")
            appliance.received().forEach { println("appliance stand-in holds: $it") }
        } finally {
            appliance.stop()
            service.stop()
        }
    }
}
