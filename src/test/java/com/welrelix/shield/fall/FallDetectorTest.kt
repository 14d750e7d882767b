package com.welrelix.shield.fall

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.SmsManager
import com.welrelix.shield.services.ArgosMonitorService
import com.welrelix.shield.services.EventContext
import com.welrelix.shield.services.FallDetector
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.RoutineLearner
import com.welrelix.shield.services.phoneCanSendSms
import com.welrelix.shield.ui.FallAlertActivity
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The last multipart text handed to the SmsManager (as Robolectric records it). */
internal fun lastSms(ctx: Context) = shadowOf(ctx.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams

/** Waits (at most 5 s) for what a background thread of the app does. */
internal fun waitFor(what: () -> Boolean): Boolean {
    // 500 polls 10 ms apart give the 5 s ceiling. It returns false rather than throwing, so the
    // caller's assertTrue reports the timeout.
    repeat(500) { if (what()) return true; Thread.sleep(10) }
    return false
}

/** Job 15: samples fed to ArgosMonitorService's listener -> FallDetector -> FallAlertActivity -> family SMS. */
@RunWith(RobolectricTestRunner::class)
class FallDetectorTest {

    /**
     * A getter, so each test reads the application of its own Robolectric environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same sensor instance is registered with the SensorManager and set on every event, so the
     * events reach the listener registered for it.
     */
    private val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private lateinit var service: ServiceController<ArgosMonitorService>

    @Before
    fun startService() {
        // These objects keep state between tests, so it is cleared both before and after each
        // test.
        FallDetector.clearForTest()
        EventContext.clearForTest()
        phoneCanSendSms()
        // Every family SMS asserted below must go to this one number.
        InactivityMonitor.setFamilyPhones(app, listOf("+972501234567"))
        // Added before create(), so the accelerometer already exists when the service starts.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(accel)
        service = Robolectric.buildService(ArgosMonitorService::class.java).create()
    }

    @After
    fun stopService() {
        service.destroy()
        FallDetector.clearForTest()
        EventContext.clearForTest()
    }

    /** 1 s held upright, [fallMs] of free fall, an impact of [peak] m/s², bounces, then 3.5 s lying flat. */
    private fun fall(peak: Float, fallMs: Int = 300) =
        List(50) { floatArrayOf(0.3f, 9.8f, 0.5f) } + List(fallMs / 20) { floatArrayOf(0.2f, 1.0f, 0.3f) } +
            listOf(floatArrayOf(0f, peak * 0.6f, peak * 0.8f)) + List(20) { floatArrayOf(3f, 4f, 13f) } +
            List(175) { floatArrayOf(0.1f, 0.2f, 9.8f) }

    /** The phone held flat, put down firmly on a table (3.7 g, no fall, no turn), then lying still. */
    private val table =
        List(50) { floatArrayOf(0.5f, 1.5f, 9.6f) } + listOf(floatArrayOf(0f, 0f, 36f)) +
            List(10) { floatArrayOf(0.5f, 0.5f, 12f) } + List(175) { floatArrayOf(0.1f, 0.2f, 9.8f) }

    /** Feeds [samples] at 50 Hz through the service's sensor listener, from now on the sensor clock. */
    private fun feed(samples: List<FloatArray>) {
        val sm = shadowOf(app.getSystemService(SensorManager::class.java))
        // Sample i is stamped t0 + 20·i ms (50 Hz), turned into nanoseconds for
        // SensorEvent.timestamp. For example, sample 50 lands at t0 + 1000 ms, or (t0 + 1000)·1
        // 000 000 ns.
        val t0 = SystemClock.elapsedRealtime()
        samples.forEachIndexed { i, v ->
            sm.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accel).setValues(v)
                    .setTimestamp((t0 + i * 20L) * 1_000_000L).build(),
            )
        }
        // Past the detector's one-minute cooldown, ready for the next stream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
    }

    /** The fall decisions reported to EventLogger, oldest first. */
    private fun decisions(): List<JSONObject> {
        // The telemetry queue is one JSON array string under "q". A missing queue reads as empty.
        val q = JSONArray(app.getSharedPreferences("argos_telemetry", Context.MODE_PRIVATE).getString("q", "[]"))
        return (0 until q.length()).map { q.getJSONObject(it) }.filter { it.getString("kind") == "fall_decision" }
    }

    private fun verdicts() = decisions().map { it.getString("verdict") }

    /**
     * nextStartedActivity pops the intent, so each call sees only activities started since the
     * previous check.
     */
    private fun alertOpened() = shadowOf(app).nextStartedActivity?.component?.className == FallAlertActivity::class.java.name

    private fun broadcast(action: String, vararg extras: Pair<String, Any>) {
        val intent = Intent("com.welrelix.shield.$action").setPackage(app.packageName)
        // Int extras stay Int. Anything else is sent as its string.
        for ((k, v) in extras) if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString())
        app.sendBroadcast(intent)
        // The broadcast is only delivered once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fallReachesTheFamilySmsWhileAPhonePutDownOnATableDoesNot() {
        feed(table)
        // The put-down peaks at 36 m/s² with no free fall and no turn, and it is logged as
        // rejected without any alert.
        assertEquals(listOf("rejected:low"), verdicts())
        assertFalse(alertOpened())
        assertNull(lastSms(app))

        feed(fall(peak = 30f))
        assertEquals("fall:confirmed", verdicts().last())
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("argos_fall_alert", nm.getNotification(FallDetector.NOTIF_ID).channelId)
        // The intent itself is kept so FallAlertActivity can be launched with it.
        val open = shadowOf(app).nextStartedActivity
        assertEquals(FallAlertActivity::class.java.name, open.component?.className)
        Robolectric.buildActivity(FallAlertActivity::class.java, open).setup()
        // Runs 31 s of main-looper time with nothing tapped. The SMS then comes from another
        // thread, hence waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(waitFor { lastSms(app) != null })
        assertEquals("+972501234567", lastSms(app).destinationAddress)
        assertTrue(lastSms(app).parts.joinToString("").contains("זוהתה נפילה אפשרית"))
        // The fall notification is gone once the SMS has gone out.
        assertNull(nm.getNotification(FallDetector.NOTIF_ID))
    }

    @Test
    fun debugReceiverDumpsTheCaptureReplaysItThroughTheSameDecisionAndTriggersTheAlert() {
        feed(table)
        feed(fall(peak = 30f))
        // Drops the activity the fall opened, so the final alertOpened sees only the one the
        // trigger opens.
        shadowOf(app).clearNextStartedActivities()

        val capture = File(app.filesDir, "fall_capture.csv")
        broadcast("DEBUG_DUMP_CAPTURE")
        // One header line plus one line per sample fed: 236 from the table and 261 from the fall,
        // so 497 samples and 498 lines.
        assertTrue(waitFor { capture.isFile && capture.readLines().size == 1 + table.size + fall(30f).size })

        val result = File(app.filesDir, "replay_result.txt")
        broadcast("DEBUG_REPLAY_TRACE", "file" to "fall_capture.csv")
        // A header line plus one line per decision, and the replay makes two decisions.
        assertTrue(waitFor { result.isFile && result.readLines().size == 3 })   // written, not only created
        val replayed = result.readLines()
        assertEquals("replay fall_capture.csv: samples=${table.size + fall(30f).size}", replayed[0])
        // The replay must reach the same verdicts, in the same order, as the live stream.
        assertEquals(listOf("rejected:low", "fall:confirmed"), replayed.drop(1).map { it.substringBefore(' ') })

        // The delay goes in as an Int extra.
        broadcast("DEBUG_TRIGGER_FALL", "delay" to 0)
        assertTrue(waitFor { alertOpened() })
    }

    @Test
    fun hardImpactWithoutFreeFallBenignJoltLearnedPlacementAndFallDisabled() {
        // Without a free fall only a hard impact (3.5 g and more) is judged.
        feed(fall(peak = 30f, fallMs = 0))
        // A peak of 30 m/s² is about 3.06 g, under 3.5 g, so no decision is logged at all. A peak
        // of 40 m/s² is about 4.08 g.
        assertEquals(emptyList<String>(), verdicts())
        feed(fall(peak = 40f, fallMs = 0))
        assertEquals(listOf("fall:confirmed"), verdicts())
        val d = decisions().last().getJSONObject("data")
        // With fallMs = 0 the stream holds 0 / 20 = 0 free-fall samples.
        assertEquals(0, d.getInt("ff"))
        // The stream turns from upright (y) to flat (z), about 90°. It then lies still for 175 ×
        // 20 ms = 3.5 s.
        assertTrue(d.getDouble("peak") > 4.0 && d.getInt("rot") > 45 && d.getLong("stillMs") >= 2000)
        assertTrue(alertOpened())

        // Plugging the charger in makes the next seconds' jolt benign.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        // The power broadcast is delivered before the stream is fed.
        shadowOf(Looper.getMainLooper()).idle()
        feed(fall(peak = 30f))
        assertEquals("suppressed:benign", verdicts().last())
        assertFalse(alertOpened())

        // A rejected put-down is learned; a fall like a placement learned often weighs less.
        feed(table)
        assertEquals("rejected:low", verdicts().last())
        // A single put-down counts once under its signature.
        assertEquals(1, JSONObject(app.getSharedPreferences("argos_routine_learn", Context.MODE_PRIVATE)
            .getString("placement_signatures", "{}")!!).getInt("p2"))
        // Nine more observations bring this placement to ten.
        repeat(9) { RoutineLearner.observePlacement(app, "p2") }
        feed(fall(peak = 30f))
        assertEquals("rejected:low", verdicts().last())
        assertFalse(alertOpened())

        InactivityMonitor.setFallEnabled(app, false)
        feed(fall(peak = 40f))
        // No new decision is logged: still confirmed, suppressed, rejected and rejected.
        assertEquals(4, verdicts().size)
        assertFalse(alertOpened())
    }
}
