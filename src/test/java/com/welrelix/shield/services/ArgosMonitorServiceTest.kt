package com.welrelix.shield.services

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import android.telephony.SmsManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

/** Job 17: the monitor service feeds the sensors and broadcasts to the detectors and runs its checks. */
@RunWith(RobolectricTestRunner::class)
class ArgosMonitorServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun clearContext() = EventContext.clearForTest()

    @Test
    fun monitorFeedsSensorsAndBroadcastsRunsItsChecksAndStoppingUndoesIt() {
        // The family SMS below goes through SmsManager, which needs the fake "isms" service.
        phoneCanSendSms()
        InactivityMonitor.setFamilyPhones(app, listOf("0521234567"))
        TheftMotionDetector.selfTest(app)  // leaves the detector reset, whatever ran before
        val sm = app.getSystemService(SensorManager::class.java)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(accel)
        // Screen off: a snatch counts only when the owner is not using the phone.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        fun battery(tenths: Int) =
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths))
        // The sticky broadcast is in place before the service starts, so its first sample reads
        // 300.
        battery(300)

        val controller = Robolectric.buildService(ArgosMonitorService::class.java).create().startCommand(0, 1)
        assertEquals("argos_scan", shadowOf(controller.get()).lastForegroundNotification.channelId)
        // The service runs its sensor and check work on its own "argos-monitor" looper, which is
        // idled by hand.
        val monitor = ShadowLooper.getAllLoopers().first { it.thread.name == "argos-monitor" }
        shadowOf(monitor).idle()
        assertEquals(300, DeviceHealth.lastTempTenths(app))
        battery(310)
        // 310 is read only once the service's own repeating sample runs, within five minutes of
        // looper time.
        shadowOf(monitor).idleFor(Duration.ofMinutes(5))
        assertEquals(310, DeviceHealth.lastTempTenths(app))

        // A snatch on the accelerometer: calm, a jolt, then carried off at a run, screen off.
        var t = 2_000_000L
        fun feed(mag: Float) {
            // 20 ms per sample is 50 Hz; the event timestamp is in nanoseconds.
            t += 20
            // Dividing by √3 on each axis keeps the vector length at mag: 9.8 gives about 5.658
            // per axis.
            val c = mag / 1.7320508f
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                .setValues(floatArrayOf(c, c, c)).setTimestamp(t * 1_000_000L).build())
        }
        // About 0.5 s calm, one 22 jolt, then about 3.4 s at 14, the pattern of being carried off.
        repeat(25) { feed(9.8f) }
        feed(22f)
        repeat(170) { feed(14f) }
        shadowOf(monitor).idle()
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        val wellness = app.getSharedPreferences("argos_wellness", Context.MODE_PRIVATE)
        assertEquals("0521234567", sms.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals("THEFT", wellness.getString("last_sms_kind", null))

        // A last interaction at 1 ms shows whether screen-on updates it.
        InactivityMonitor.debugSetLastInteraction(app, 1L)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // Shutdown is handled as critical battery and texts the family.
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(InactivityMonitor.getLastInteraction(app) > 1L)
        assertEquals("BATTERY_CRITICAL", wellness.getString("last_sms_kind", null))

        // Destroy must unregister the sensor listener and every broadcast receiver it added.
        controller.destroy()
        assertTrue(shadowOf(sm).listeners.isEmpty())
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(Intent.ACTION_SCREEN_ON)))
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(Intent.ACTION_POWER_DISCONNECTED)))
    }
}
