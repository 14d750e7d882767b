package com.welrelix.shield.backend

import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import app.api.ArgosApi
import app.api.Ok
import com.welrelix.shield.management.HeartbeatWorker
import com.welrelix.shield.services.DevicePreferences
import com.welrelix.shield.services.IncidentQueue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 18: the heartbeat delivers the queued incidents and empties the queue; a failed one keeps them. */
@RunWith(RobolectricTestRunner::class)
class HeartbeatWorkerTest {

    @Test
    fun incidentsAreDeliveredOrRequeued() {
        val app = RuntimeEnvironment.getApplication()
        WorkManager.getInstance(app).cancelAllWork().result.get()  // only this test's run drains the queue
        val uuid = DevicePreferences.getDeviceUuid(app)
        // The watcher token is needed to read the status back below.
        val token = StandIn.pairWatcher(uuid, "סבתא")
        IncidentQueue.enqueueAlert(app, "FALL", "kitchen")
        IncidentQueue.enqueueAlert(app, "INACTIVITY", null)

        StandIn.server.down = true
        try {
            assertEquals(Result.failure(), StandIn.runWorker(app, HeartbeatWorker::class.java))
        } finally {
            StandIn.server.down = false
        }
        assertEquals(2, IncidentQueue.size(app))

        assertEquals(Result.success(), StandIn.runWorker(app, HeartbeatWorker::class.java))
        assertEquals(0, IncidentQueue.size(app))
        val status = (ArgosApi.fetchStatus(app, uuid, token) as Ok).value
        // FALL and INACTIVITY give one critical and one high incident, so the status is alert.
        assertEquals("alert", status.overall)
        assertEquals(1, status.openCritical)
        assertEquals(1, status.openHigh)
        // Zero, because the successful run was itself a heartbeat.
        assertEquals(0, status.minutesSinceHeartbeat)
    }
}
