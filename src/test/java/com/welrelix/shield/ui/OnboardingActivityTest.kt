package com.welrelix.shield.ui

import android.content.Context
import com.welrelix.shield.services.ArgosMonitorService
import com.welrelix.shield.services.DevicePreferences
import com.welrelix.shield.services.InactivityMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 3: onboarding refuses a missing family phone, then saves everything and goes to the health check. */
@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {

    @Test
    fun saveNeedsAFamilyPhoneThenStoresTheSetupAndOpensTheHealthCheck() {
        val screen = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val app = screen.getSharedPreferences("argos_app", Context.MODE_PRIVATE)
        val save = "\u05e9\u05de\u05d5\u05e8 \u05d5\u05d4\u05e4\u05e2\u05dc \u05d4\u05d2\u05e0\u05d4"

        // Two digits is too short for a phone number, so saving is refused.
        screen.field("05X-XXXXXXX").setText("12")
        screen.click(save)
        assertFalse(app.getBoolean("onboarded", false))
        // The refused save leaves the default nickname in place.
        assertEquals("ARGOS Device", DevicePreferences.getNickname(screen))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u05e6\u05e8\u05d9\u05da"))

        // The spaces and dashes are stripped, as normalizePhone does.
        screen.field("05X-XXXXXXX").setText(" 052-123 4567 ")
        screen.field("\u05dc\u05d3\u05d5\u05d2\u05de\u05d4: \u05d0\u05d1\u05d0, \u05e1\u05d1\u05ea\u05d0 \u05e8\u05d7\u05dc").setText("סבתא רחל")
        screen.switchFor("\u05de\u05de\u05e9\u05e7 \u05d5\u05d4\u05d5\u05d3\u05e2\u05d5\u05ea \u05d1\u05e8\u05d5\u05e1\u05d9\u05ea").isChecked = true
        screen.switchFor("\u05d1\u05d3\u05d9\u05e7\u05ea \u05e9\u05dc\u05d5\u05dd").isChecked = false
        screen.click(save)

        assertTrue(app.getBoolean("onboarded", false))
        assertEquals("סבתא רחל", DevicePreferences.getNickname(screen))
        assertEquals("0521234567", InactivityMonitor.getFamilyPhone(screen))
        // The first switch set above stores the language as "ru".
        assertEquals("ru", InactivityMonitor.getLanguage(screen))
        // The second switch, cleared above, disables the monitor.
        assertFalse(InactivityMonitor.isEnabled(screen))
        // Saving starts the monitor service.
        assertEquals(ArgosMonitorService::class.java.name, shadowOf(screen.application).nextStartedService?.component?.className)
        assertEquals(HealthCheckActivity::class.java.name, screen.startedClass())
        assertTrue(screen.isFinishing)
    }
}
