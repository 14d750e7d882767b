package com.welrelix.shield.backend

import android.content.Context
import app.api.CrashReporter
import com.welrelix.shield.ArgosApp
import com.welrelix.shield.services.DevicePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 1's crash report: saved by the run that crashed, sent by the next start, then cleared. */
@RunWith(RobolectricTestRunner::class)
class CrashReportTest {

    @Test
    fun crashSavedByOneRunIsSentByTheNext() {
        val app = RuntimeEnvironment.getApplication() as ArgosApp
        val uuid = DevicePreferences.getDeviceUuid(app)
        val crashPrefs = app.getSharedPreferences("argos_crash", Context.MODE_PRIVATE)
        // Saves the report the way a crashing run would, ahead of the next start.
        CrashReporter.reportCrash(app, "sensor-loop", IllegalStateException("sensor list changed"))
        StandIn.server

        app.onCreate()
        // Both keys being gone means the pending report was cleared.
        StandIn.until("crash report cleared") { !crashPrefs.contains("pending_stack") && !crashPrefs.contains("pending_msg") }
        val sent = StandIn.server.received(StandIn.server.crashes, uuid).single()
        assertEquals("sensor-loop: java.lang.IllegalStateException: sensor list changed", sent["message"])
        // The stack is this test's own, because the exception was created here.
        assertTrue(sent["stack"].toString().contains("CrashReportTest.crashSavedByOneRunIsSentByTheNext"))
    }
}
