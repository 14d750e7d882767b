package com.welrelix.shield.backend

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.welrelix.shield.management.ArgosMessagingService
import com.welrelix.shield.services.DevicePreferences
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 20: a push message shows a notification; a watcher's new token is uploaded to the backend. */
@RunWith(RobolectricTestRunner::class)
class ArgosMessagingServiceTest {

    @Test
    fun messageIsShownAndNewTokenUploaded() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(ArgosMessagingService::class.java)
        // Only a body is sent. The test expects "ARGOS" as the shown title.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("body", "סבתא ביקשה שתתקשרו") }))
        // single() fails if the message posted no notification or more than one.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("ARGOS", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("סבתא ביקשה שתתקשרו", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        val watched = UUID.randomUUID().toString()
        // Pairing first makes this phone a watcher of the watched uuid, under whose device the
        // token is checked.
        DevicePreferences.setWatchPairing(app, watched, StandIn.pairWatcher(watched, "סבתא"), "סבתא")
        service.onNewToken("fcm-token-7")
        StandIn.until("push token at the stand-in") { StandIn.server.device(watched).pushTokens.contains("fcm-token-7") }
    }
}
