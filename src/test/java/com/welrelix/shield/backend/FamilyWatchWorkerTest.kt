package com.welrelix.shield.backend

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import com.welrelix.shield.management.FamilyWatchWorker
import com.welrelix.shield.services.DevicePreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 19: the watcher's phone is notified once when the watched status turns to alert. */
@RunWith(RobolectricTestRunner::class)
class FamilyWatchWorkerTest {

    @Test
    fun statusTurningToAlertNotifiesOnce() {
        val app = RuntimeEnvironment.getApplication()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val watched = UUID.randomUUID().toString()
        // A fresh uuid, so no other test's heartbeats affect this status.
        DevicePreferences.setWatchPairing(app, watched, StandIn.pairWatcher(watched, "סבא"), "סבא")
        val heartbeat = JSONObject().put("device_uuid", watched).put("battery_level", 70).put("network_type", "WIFI")

        StandIn.post("/heartbeat", heartbeat)
        // A heartbeat with no incidents gives a non-alert status, so there is no notification.
        assertEquals(Result.success(), StandIn.runWorker(app, FamilyWatchWorker::class.java))
        assertEquals(0, nm.allNotifications.size)

        // put changes the same object, and the added critical incident turns the status to alert.
        StandIn.post("/heartbeat", heartbeat.put("pending_incidents",
            JSONArray().put(JSONObject().put("incident_type", "family_alert_fall").put("severity", "critical"))))
        StandIn.runWorker(app, FamilyWatchWorker::class.java)
        val shown = nm.allNotifications.single()
        assertEquals("ARGOS: התראה אצל סבא", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // Clears the shown notifications so the next count covers only the next run.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        StandIn.runWorker(app, FamilyWatchWorker::class.java)
        // The status is still alert, so only the change to alert notified.
        assertEquals("still alert: no second notification", 0, nm.allNotifications.size)
    }
}
