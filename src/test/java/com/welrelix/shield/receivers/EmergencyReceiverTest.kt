package com.welrelix.shield.receivers

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.welrelix.shield.services.ArgosMonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 17's receivers: emergency disable and re-enable, and the restart after boot they govern. */
@RunWith(RobolectricTestRunner::class)
class EmergencyReceiverTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val monitor = ArgosMonitorService::class.java.name

    private fun send(action: String) {
        // The package makes the intent reach this app's receivers, and idle() runs them.
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun disableStopsTheMonitorEvenAcrossABootUntilReEnabled() {
        // commit() writes at once, before the first broadcast reads the flag.
        app.getSharedPreferences("argos_app", Context.MODE_PRIVATE).edit().putBoolean("has_consented", true).commit()
        val shadow = shadowOf(app)

        send(Intent.ACTION_BOOT_COMPLETED)
        // nextStartedService pops, so each assert sees only the next start.
        assertEquals(monitor, shadow.nextStartedService?.component?.className)
        send("com.welrelix.shield.EMERGENCY_DISABLE")
        assertEquals(monitor, shadow.nextStoppedService?.component?.className)
        send(Intent.ACTION_BOOT_COMPLETED)
        // The disable is remembered across the boot: nothing starts.
        assertNull(shadow.nextStartedService)

        send("com.welrelix.shield.RE_ENABLE")
        assertEquals(monitor, shadow.nextStartedService?.component?.className)
        send(Intent.ACTION_BOOT_COMPLETED)
        // After re-enable, boot starts the monitor again.
        assertEquals(monitor, shadow.nextStartedService?.component?.className)
    }
}
