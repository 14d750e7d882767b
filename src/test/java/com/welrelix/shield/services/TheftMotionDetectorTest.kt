package com.welrelix.shield.services

import android.content.Context
import android.os.PowerManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Snatch detection (job 16): what must come together before the family is texted. */
@RunWith(RobolectricTestRunner::class)
class TheftMotionDetectorTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private var t = 0L

    /** One accelerometer sample of magnitude [mag], 20 ms after the last. */
    private fun feed(mag: Float) { t += 20; val c = mag / 1.7320508f; TheftMotionDetector.onAccel(app, c, c, c, t) }

    @After
    fun clearContext() = EventContext.clearForTest()

    @Test
    fun aSnatchNeedsAJoltAfterCalmThenCarryingWithTheScreenOffAndNoUnplug() {
        InactivityMonitor.setFamilyPhones(app, listOf("0521234567"))
        TheftMotionDetector.selfTest(app)  // leaves the detector reset, whatever ran before
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        val wellness = app.getSharedPreferences("argos_wellness", Context.MODE_PRIVATE)
        fun alerted() = wellness.getString("last_sms_kind", null) == "THEFT"
        t = 3_000_000L
        fun carriedOff(jolt: Boolean) {
            // A 10 s gap between runs keeps one run's samples from counting in the next.
            t += 10_000
            repeat(25) { feed(9.8f) }
            if (jolt) feed(22f)
            repeat(170) { feed(14f) }
        }

        power.setIsInteractive(false)
        // Carrying without the jolt after calm is ordinary running.
        carriedOff(jolt = false)          // running with the phone, no snatch
        assertFalse(alerted())
        power.setIsInteractive(true)
        carriedOff(jolt = true)           // the owner is using the phone
        assertFalse(alerted())
        power.setIsInteractive(false)
        // A fresh unplug means the owner just picked the phone up, so no alert.
        EventContext.markUnplug()         // pulled off the charger a moment ago
        carriedOff(jolt = true)
        assertFalse(alerted())
        // 61 s after the unplug it no longer blocks the alert.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        carriedOff(jolt = true)
        assertTrue(alerted())
    }

    @Test
    fun aSelfTestAheadOfUptimeLeavesNoMovementBehind() {
        InactivityMonitor.setFamilyPhones(app, listOf("0521234567"))
        TheftMotionDetector.selfTest(app)  // its samples are stamped about 2,000 s after boot
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        t = 1_000_000L
        repeat(25) { feed(9.8f) }
        feed(22f)                          // a knock on a phone that then lies still
        // Motion after the knock must be carrying, not lying still, for an alert.
        repeat(170) { feed(9.8f) }
        assertFalse(app.getSharedPreferences("argos_wellness", Context.MODE_PRIVATE).contains("last_sms_kind"))
    }
}
