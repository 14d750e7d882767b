package com.welrelix.shield.backend

import android.content.Context
import app.api.EventLogger
import com.welrelix.shield.services.DevicePreferences
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 18's telemetry: the eighth queued event sends the batch; a failed send puts it back. */
@RunWith(RobolectricTestRunner::class)
class TelemetryFlushTest {

    @Test
    fun queuedEventsAreSentOrKept() {
        val app = RuntimeEnvironment.getApplication()
        val uuid = DevicePreferences.getDeviceUuid(app)
        val queue = { JSONArray(app.getSharedPreferences("argos_telemetry", Context.MODE_PRIVATE).getString("q", "[]")).length() }
        // Seven events stay queued, because the batch is sent on the eighth.
        repeat(7) { EventLogger.reportAlertOutcome(app, "fall", "ok_$it") }

        StandIn.server.down = true
        try {
            EventLogger.flushEvents(app)
        } finally {
            StandIn.server.down = false
        }
        assertEquals(7, queue())

        // The eighth event sends all eight, including the seven that were kept.
        EventLogger.reportAlertOutcome(app, "wellness", "help")
        StandIn.until("telemetry at the stand-in") { StandIn.server.received(StandIn.server.telemetry, uuid).size == 8 }
        assertEquals(0, queue())
        // Order is kept, so the newest event comes last.
        assertEquals("help", StandIn.server.received(StandIn.server.telemetry, uuid).last()["verdict"])
    }
}
