package com.welrelix.shield.fall

import android.content.Context
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.phoneCanSendSms
import com.welrelix.shield.ui.FallAlertActivity
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The fall alert's answers: "I'm OK", "need help" and the end of the grace countdown. */
@RunWith(RobolectricTestRunner::class)
class FallAlertActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))

    @Before
    fun familyAndGrace() {
        // The help answer needs a phone able to send texts.
        phoneCanSendSms()
        InactivityMonitor.setFamilyPhones(app, listOf("0521234567"))
        // A 10-second grace: the timeout check below idles 9 seconds, then 1.
        InactivityMonitor.setFallGraceSeconds(app, 10)
    }

    private fun open() = Robolectric.buildActivity(FallAlertActivity::class.java).setup().get()

    /**
     * idleFor advances Robolectric's clock, so the countdown runs without real waiting.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun click(view: View, text: String): Boolean {
        if (view is Button && view.text == text) return view.performClick()
        return view is ViewGroup && (0 until view.childCount).any { click(view.getChildAt(it), text) }
    }

    /**
     * Reads each queued message_preview straight from preferences, in enqueue order.
     */
    private fun incidents() = JSONArray(app.getSharedPreferences("argos_incident_queue", Context.MODE_PRIVATE)
        .getString("queue", "[]")).let { q -> (0 until q.length()).map { q.getJSONObject(it).getString("message_preview") } }

    private fun outcomes() = JSONArray(app.getSharedPreferences("argos_telemetry", Context.MODE_PRIVATE).getString("q", "[]"))
        .let { q -> (0 until q.length()).map { q.getJSONObject(it) } }
        .filter { it.getString("kind") == "alert_outcome" }.map { it.getString("verdict") }

    @Test
    fun imOkStopsItHelpTextsTheFamilyAndTheGraceEndReportsTheFallEvenWhenTheSmsIsThrottled() {
        val ok = open()
        assertTrue(vibrator.isVibrating)
        idle(9)
        assertTrue(click(ok.window.decorView, "אני בסדר"))
        assertTrue(ok.isFinishing)
        assertFalse(vibrator.isVibrating)
        idle(60)
        assertNull(lastSms(app))
        assertEquals(emptyList<String>(), incidents())

        val help = open()
        assertTrue(click(help.window.decorView, "צריך עזרה"))
        // The text goes out asynchronously, hence the waits.
        assertTrue(waitFor { lastSms(app) != null })
        assertEquals("0521234567", lastSms(app).destinationAddress)
        assertTrue(waitFor { incidents() == listOf("FALL") })

        // A second FALL text within 15 minutes is throttled: the fall is still reported.
        val unanswered = open()
        // Still open after 9 seconds; the tenth second ends the grace.
        idle(9)
        assertFalse(unanswered.isFinishing)
        idle(1)
        assertTrue(unanswered.isFinishing)
        // The timeout is queued as "FALL (timeout)" even though its text was throttled.
        assertTrue(waitFor { incidents() == listOf("FALL", "FALL (timeout)") })
        // One outcome per alert, in the order they were answered.
        assertEquals(listOf("ok", "help", "timeout"), outcomes())
    }
}
