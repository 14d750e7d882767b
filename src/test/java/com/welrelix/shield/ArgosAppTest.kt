package com.welrelix.shield

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkManager
import app.crash.CrashReportHandler
import com.google.firebase.messaging.FirebaseMessaging
import com.welrelix.shield.services.ArgosMonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1: what ArgosApp.onCreate sets up. */
@RunWith(RobolectricTestRunner::class)
class ArgosAppTest {

    /**
     * Robolectric has already run onCreate on this application before each test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ArgosApp

    @Test
    fun startInstallsHandlerChannelsAndWorkButNoMonitorWithoutConsent() {
        // This was set by that automatic onCreate; the test makes no explicit call.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashReportHandler)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel("argos_scan"))
        assertEquals(app.getString(R.string.alert_channel_name), nm.getNotificationChannel("argos_alerts").name)
        val work = WorkManager.getInstance(app)
        for (name in listOf("argos_heartbeat", "argos_wellness_check", "argos_family_watch")) {
            // Exactly one entry per unique name, so the work is not enqueued twice.
            assertEquals(name, 1, work.getWorkInfosForUniqueWork(name).get().size)
        }
        // Without has_consented, onCreate starts no service.
        assertNull(shadowOf(app).nextStartedService)
        assertNotNull(FirebaseMessaging.getInstance())   // the messaging component the token sync uses
    }

    @Test
    fun consentedStartRunsTheMonitorServiceUnlessTheKillSwitchIsOn() {
        app.getSharedPreferences("argos_app", Context.MODE_PRIVATE).edit().putBoolean("has_consented", true).commit()
        // Called again by hand so that it reads the consent just written.
        app.onCreate()
        // nextStartedService removes the intent it returns, so the null check below concerns only
        // the second onCreate.
        assertEquals(ArgosMonitorService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        // The kill switch alone stops the monitor, while consent stays set.
        app.getSharedPreferences("argos_safety", Context.MODE_PRIVATE).edit().putBoolean("kill_switch_active", true).commit()
        app.onCreate()
        assertNull(shadowOf(app).nextStartedService)
    }
}
