package com.welrelix.shield.ui

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import com.welrelix.shield.services.ArgosMonitorService
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.NotificationScannerService
import com.welrelix.shield.services.PermissionWatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings

/** Job 11: the health check screen over SensorHealthChecker, and the permission watch that leads to it. */
@RunWith(RobolectricTestRunner::class)
class HealthCheckActivityTest {

    @Test
    @Config(shadows = [FullScreenIntentGranted::class])
    fun itemsFixesRecheckAndDone() {
        val screen = Robolectric.buildActivity(HealthCheckActivity::class.java).setup().get()
        // Nothing is granted in a fresh app, so the summary starts on the fix-needed line.
        assertTrue(screen.texts().contains("חסר משהו חשוב, צריך לתקן"))
        assertTrue(screen.texts().contains("✗ מספר משפחה להתראות"))
        assertTrue(screen.texts().any { it.startsWith("✓ זיהוי הונאות והודעות — ") })

        // The fix buttons are taken in layout order; the indices below depend on the order of the
        // failing items.
        val fixes = allViews(screen.window.decorView).filter { it is Button && it.text == "תקן" }
        fixes[0].performClick()
        assertEquals(WellnessSettingsActivity::class.java.name, screen.startedClass())
        fixes[1].performClick()
        // SMS is fixed by a runtime permission request, not by a settings screen.
        assertTrue(shadowOf(screen).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.SEND_SMS))
        fixes[2].performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(screen).nextStartedActivity.action)

        // Stored directly; pressing recheck rebuilds the list from the current state.
        InactivityMonitor.setFamilyPhone(screen, "0521234567")
        screen.click("בדוק שוב")
        assertTrue(screen.texts().contains("✓ מספר משפחה להתראות"))

        // Every other item fixed as the user would, the listener enabled in the system settings: GREEN.
        val app = screen.application
        // Runtime permissions the check needs, granted as the user would.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        enableListener(app)
        ShadowSettings.setCanDrawOverlays(true)
        // The battery item passes only when the app is exempt from optimizations.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // Both sensors must exist for the fall and motion items to pass.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // The monitor service counts as running only when it appears in the running-services list.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, ArgosMonitorService::class.java) }))
        screen.click("בדוק שוב")
        // Comparing with an empty list prints any leftover failing items when it fails.
        assertEquals(listOf<String>(), screen.texts().filter { it.startsWith("✗") })
        assertTrue(screen.texts().contains("הכל תקין, ההגנה מלאה"))
        screen.click("אנשי קשר ובדיקת שלום")
        assertEquals(WellnessSettingsActivity::class.java.name, screen.startedClass())
        // Done returns to LauncherActivity and closes the health check.
        screen.click("סיום")
        assertEquals(LauncherActivity::class.java.name, screen.startedClass())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun permissionWatchAlertsOnlyOnALossAfterConsentAtMostOnceIn12Hours() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        // Builds a complete setup: permissions, listener, family phone and consent.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        enableListener(app)
        InactivityMonitor.setFamilyPhone(app, "0521234567")
        val consent = app.getSharedPreferences("argos_app", Context.MODE_PRIVATE)
        consent.edit().putBoolean("has_consented", true).commit()
        // Denied before any check has seen the setup complete.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        PermissionWatch.check(app)
        assertEquals(0, nm.size())  // never complete yet: nothing was lost
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // This check sees everything granted and records the setup as complete, so a later denial
        // counts as a loss.
        PermissionWatch.check(app)
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        consent.edit().putBoolean("has_consented", false).commit()
        PermissionWatch.check(app)
        assertEquals(0, nm.size())  // no consent: nothing is checked
        consent.edit().putBoolean("has_consented", true).commit()
        // With consent back, the SMS loss is now reported as one alert.
        PermissionWatch.check(app)
        assertEquals(1, nm.size())
        val alert = nm.allNotifications.single()
        assertTrue(shadowOf(alert).contentText.contains("שליחת התראה למשפחה"))
        // Tapping the alert opens the health check.
        assertEquals(HealthCheckActivity::class.java.name, shadowOf(alert.contentIntent).savedIntent.component?.className)

        manager.cancelAll()
        // The alert was already sent, so a second check within 12 hours posts nothing even after
        // it is cleared.
        PermissionWatch.check(app)
        assertEquals(0, nm.size())
    }

    /** The user turns on message scanning: this app's listener in the system's enabled list. */
    private fun enableListener(app: Context) = Settings.Secure.putString(app.contentResolver,
        "enabled_notification_listeners", ComponentName(app, NotificationScannerService::class.java).flattenToString())
}

/** The full-screen intent access (Android 14+) that a user grants in the system settings; Robolectric has no setting for it. */
@Implements(NotificationManager::class)
class FullScreenIntentGranted : ShadowNotificationManager() {
    /**
     * Always reports the access as granted.
     */
    @Implementation
    protected fun canUseFullScreenIntent() = true
}
