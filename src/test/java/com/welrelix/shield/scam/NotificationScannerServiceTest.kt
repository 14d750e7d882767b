package com.welrelix.shield.scam

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.work.WorkManager
import com.welrelix.shield.detection.FraudPatternMatcher
import com.welrelix.shield.services.IncidentQueue
import com.welrelix.shield.services.NotificationScannerService
import com.welrelix.shield.ui.WarningOverlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony

/** Job 12: another app's message, seen by the notification listener -> warning, overlay, incident. */
@RunWith(RobolectricTestRunner::class)
class NotificationScannerServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val scam = "הבנק: חשבונך נחסם עקב פעילות חריגה. לחץ על הקישור ואמת את פרטיך מיד: http://leumi-secure.xyz/login"

    @Test
    fun scamFromAnotherAppWarnsOnceButOwnAndSmsAppNotificationsAreSkipped() {
        FraudPatternMatcher.releaseCache()   // a matcher left by another test may hold other patterns
        // Robolectric keeps the work queue between steps, so the incident counts below see only
        // this test.
        WorkManager.getInstance(app).cancelAllWork().result.get()  // no heartbeat draining the queue meanwhile
        val service = Robolectric.setupService(NotificationScannerService::class.java)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The default SMS app's notifications are skipped because the SMS receiver already scans
        // the message.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms")
        // The app's own notifications must never be scanned; otherwise its warnings would trigger
        // new warnings.
        post(service, app.packageName)
        post(service, "com.example.sms")   // already scanned as an SMS
        // Neither skipped package may leave a notification, an overlay or an incident.
        assertEquals(0, nm.allNotifications.size)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(0, IncidentQueue.size(app))

        post(service, "com.example.chat")
        // single() also fails if the scam warned more than once.
        assertEquals("argos_threats", nm.allNotifications.single().channelId)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WarningOverlayActivity::class.java.name, started.component?.className)
        assertEquals("com.example.chat", started.getStringExtra("source"))
        assertEquals("bank_impersonation", started.getStringExtra("category"))
        // drain empties the queue, so one scam must leave exactly one incident.
        val incident = IncidentQueue.drain(app).single()
        assertEquals("com.example.chat", incident.getString("source"))
        assertEquals("he_bank_account_blocked", incident.getString("pattern_id"))
    }

    /** [pkg] posts the scam as a chat notification, its text in the big-text style. */
    private fun post(service: NotificationScannerService, pkg: String) {
        // The title and content text are harmless; only the big text holds the scam, so a warning
        // shows the service reads it.
        val n = Notification.Builder(app, "chat").setContentTitle("בנק").setContentText("הודעה חדשה")
            .setStyle(Notification.BigTextStyle().bigText(scam)).build()
        // Taken before posting, so joinWorkers waits only for threads the service starts.
        val before = liveThreads()
        // The package is given as both package and op package; notification id 1, no tag.
        service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0L))
        joinWorkers(before)
        // Idled after the workers end, so what they post to the main thread runs before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
