/*
 * Feeds AssistAlertPolicy a sequence of polled counts and checks the decision it returns for each
 * one.
 */
package com.alvonix.tenantphone.core

import com.alvonix.tenantphone.core.AssistAlertPolicy.Decision
import org.junit.Assert.assertEquals
import org.junit.Test

class AssistAlertPolicyTest {
    @Test
    fun alertsOnFirstReadAndRisesClearsAtZero() {
        val policy = AssistAlertPolicy()
        // The null and the first 0 do nothing, and the first 3 alerts. Repeating 3 or falling to 2
        // does nothing, rising to 5 alerts, the first 0 clears, a later 0 and a null do nothing,
        // and 1 alerts again.
        val decisions = listOf(null, 0, 3, 3, 2, 5, 0, 0, null, 1).map(policy::onPoll)
        assertEquals(
            listOf(Decision.Nothing, Decision.Nothing, Decision.Alert(3), Decision.Nothing, Decision.Nothing,
                Decision.Alert(5), Decision.Clear, Decision.Nothing, Decision.Nothing, Decision.Alert(1)),
            decisions,
        )
    }
}
