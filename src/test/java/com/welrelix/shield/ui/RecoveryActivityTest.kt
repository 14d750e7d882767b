package com.welrelix.shield.ui

import android.content.Context
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.welrelix.shield.services.ArgosMonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 10: recovery turns on the kill switch, stops the monitor and offers the app's settings page. */
@RunWith(RobolectricTestRunner::class)
class RecoveryActivityTest {

    @Test
    fun killSwitchThenOpenSettingsOrClose() {
        val screen = Robolectric.buildActivity(RecoveryActivity::class.java).setup().get()
        assertTrue(screen.getSharedPreferences("argos_safety", Context.MODE_PRIVATE).getBoolean("kill_switch_active", false))
        assertEquals(ArgosMonitorService::class.java.name, shadowOf(screen.application).nextStoppedService?.component?.className)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.welrelix.shield", settings.dataString)
        assertTrue(screen.isFinishing)

        val closed = Robolectric.buildActivity(RecoveryActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertNull(shadowOf(closed).nextStartedActivity)
        assertTrue(closed.isFinishing)
    }
}
