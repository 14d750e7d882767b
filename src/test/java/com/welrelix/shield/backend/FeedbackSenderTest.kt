package com.welrelix.shield.backend

import android.widget.EditText
import com.welrelix.shield.services.DevicePreferences
import com.welrelix.shield.ui.FeedbackActivity
import com.welrelix.shield.ui.allViews
import com.welrelix.shield.ui.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 10's feedback: the text and the app log's tail reach the backend. */
@RunWith(RobolectricTestRunner::class)
class FeedbackSenderTest {

    @Test
    fun feedbackTextAndLogTailReachTheBackend() {
        val uuid = DevicePreferences.getDeviceUuid(RuntimeEnvironment.getApplication())
        StandIn.server
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // Padded with spaces; the backend must receive the text trimmed.
        allViews(screen.window.decorView).filterIsInstance<EditText>().first().setText("  הכפתור הגדול לא מגיב  ")
        screen.view("שליחה").performClick()
        // The screen closes at once while sending goes on elsewhere, hence the wait below.
        assertTrue(screen.isFinishing)
        StandIn.until("feedback at the stand-in") { StandIn.server.received(StandIn.server.feedback, uuid).isNotEmpty() }
        val sent = StandIn.server.received(StandIn.server.feedback, uuid).single()
        assertEquals("הכפתור הגדול לא מגיב", sent["text"])
        // The start line written by ArgosApp shows that AppLogger's file tail is what gets sent.
        assertTrue(sent["log"].toString(), sent["log"].toString().contains("ArgosApp initialized"))
    }
}
