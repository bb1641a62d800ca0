/*
 * Tests the crash marker. The app's default uncaught-exception handler must record a crash as a
 * number, a pipe and the exception's toString. Each write replaces the last, and the line is cut
 * to 500 characters.
 */
package com.alvonix.tenantphone.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashMarkerTest {
    private val app = RuntimeEnvironment.getApplication() as PhoneApp

    @Test
    fun theAppRecordsAnUncaughtCrash() {
        assertNull(CrashMarker.read(app))
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // runCatching absorbs whatever the handler does once the crash is recorded.
        runCatching { handler.uncaughtException(Thread.currentThread(), IllegalStateException("sms queue broke")) }
        val line = CrashMarker.read(app)!!
        assertTrue(line, line.matches(Regex("\\d+\\|java.lang.IllegalStateException: sms queue broke")))
    }

    @Test
    fun theLatestCrashWinsAndLongLinesAreCut() {
        CrashMarker.write(app, RuntimeException("first"))
        CrashMarker.write(app, RuntimeException("x".repeat(600)))
        val line = CrashMarker.read(app)!!
        // The 600-character message makes the line longer than 500 characters, so it is cut to
        // exactly 500.
        assertEquals(500, line.length)
        assertTrue(line.contains("java.lang.RuntimeException: xxx"))
    }
}
