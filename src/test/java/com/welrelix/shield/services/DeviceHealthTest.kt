package com.welrelix.shield.services

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Battery heat and cold (job 16): when they alert and how often. */
@RunWith(RobolectricTestRunner::class)
class DeviceHealthTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun heatNeedsTwoHotSamplesInARowAndHeatAndColdRepeatOnlyAfterTheirThrottle() {
        InactivityMonitor.setFamilyPhones(app, listOf("0521234567"))
        val nm = app.getSystemService(NotificationManager::class.java)
        val health = app.getSharedPreferences("argos_health", Context.MODE_PRIVATE)
        val wellness = app.getSharedPreferences("argos_wellness", Context.MODE_PRIVATE)
        fun sample(tenths: Int) {
            // Cleared before each sample, so the alert checks see only what that sample raised.
            nm.cancelAll()
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths))
            // sampleAndCheck reads the temperature from the sticky battery broadcast just sent.
            DeviceHealth.sampleAndCheck(app)
        }
        fun heatAlert() = shadowOf(nm).getNotification(4001)
        fun coldAlert() = shadowOf(nm).getNotification(4002)

        sample(500); assertNull(heatAlert())     // one hot reading
        sample(300); sample(500); assertNull(heatAlert())   // the run starts over after a cool one
        sample(500); assertNotNull(heatAlert())
        assertEquals("OVERHEAT", wellness.getString("last_sms_kind", null))
        sample(500); assertNull(heatAlert())     // within 10 minutes
        // Backdating the last alert by 10 minutes ends the heat throttle without waiting.
        health.edit().putLong("last_overheat_alert", System.currentTimeMillis() - 10 * 60_000L).commit()
        sample(500); assertNotNull(heatAlert())

        // 40 tenths is 4.0 °C, cold enough to alert at once, with no run of samples needed.
        sample(40); assertNotNull(coldAlert())
        assertEquals("COLD", wellness.getString("last_sms_kind", null))
        sample(40); assertNull(coldAlert())      // within 30 minutes
        // The cold throttle is 30 minutes, three times the heat one.
        health.edit().putLong("last_cold_alert", System.currentTimeMillis() - 30 * 60_000L).commit()
        sample(40); assertNotNull(coldAlert())
        // The highest sample is kept, even though the cold samples came after it.
        assertEquals(500, DeviceHealth.maxTempTenths(app))
    }
}
