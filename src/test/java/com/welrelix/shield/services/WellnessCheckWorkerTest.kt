package com.welrelix.shield.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import com.welrelix.shield.receivers.SmsSentReceiver
import com.welrelix.shield.ui.WellnessCheckActivity
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 14: the wellness check, from the periodic worker to the prompt and the family SMS. */
@RunWith(RobolectricTestRunner::class)
class WellnessCheckWorkerTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val zone = TimeZone.getDefault()
    private val wellness get() = app.getSharedPreferences("argos_wellness", Context.MODE_PRIVATE)
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun middayAndNoScheduledRuns() {
        // Cancels scheduled runs so only the direct doWork calls below act on the prompt.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        phoneCanSendSms()
        // Local time made midday (out of the night and wake-up hours), Shabbat rules off.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Offset puts the local hour at 12: UTC hour 20 gives (12 - 20 + 36) % 24 - 12 = -8,
        // GMT-8. The +36 keeps the % operand positive.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format((12 - utcHour + 36) % 24 - 12)))
        InactivityMonitor.setObserveShabbat(app, false)
        InactivityMonitor.setFamilyPhones(app, listOf("0521234567", "0547654321"))
        // 30 hours silent is past any window, so the first check prompts.
        InactivityMonitor.debugSetLastInteraction(app, System.currentTimeMillis() - 30 * 3_600_000L)
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * doWork is run directly, skipping WorkManager scheduling; each run must report success.
     */
    private fun runCheck() = assertEquals(Result.success(), WellnessCheckWorker(app, workerParams(app)).doWork())

    private fun prompt() = notifications.allNotifications.singleOrNull { it.channelId == "argos_wellness_check" }

    @Test
    fun aSilentDayPromptsThenAfterTheGraceMinutesTextsEveryFamilyNumber() {
        runCheck()
        val shown = prompt()!!
        assertEquals(WellnessCheckActivity::class.java.name,
            shadowOf(shown.contentIntent).savedIntent.component?.className)
        // The prompt's show time is stored; 0 means no prompt is pending.
        val shownAt = wellness.getLong("pending_prompt_ms", 0L)
        assertTrue(shownAt > 0L)

        runCheck()  // still within the grace minutes
        assertNull(sms.lastSentMultipartTextMessageParams)

        // Moving the show time 10 minutes back ends the grace period without waiting.
        InactivityMonitor.markPromptShown(app, shownAt - 10 * 60_000L)  // the 10 grace minutes are over
        runCheck()
        val last = sms.lastSentMultipartTextMessageParams
        // Numbers are texted in list order, so the last send goes to the second number.
        assertEquals("0547654321", last.destinationAddress)
        assertTrue(last.parts.joinToString("").startsWith("ARGOS: לא זוהתה פעילות"))
        // Request codes step by 100 from 7000 per number; FLAG_NO_CREATE finds the intent without
        // making one.
        for (dest in 0..1) {  // each number got its own send, with its sent-report intent
            assertNotNull(PendingIntent.getBroadcast(app, 7000 + dest * 100, Intent(app, SmsSentReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE))
        }
        // After the SMS the pending prompt and its notification are cleared.
        assertEquals(0L, wellness.getLong("pending_prompt_ms", 0L))
        assertNull(prompt())
    }

    @Test
    fun answeringThePromptStopsTheFamilySms() {
        runCheck()
        assertNotNull(prompt())
        val shownAt = wellness.getLong("pending_prompt_ms", 0L)
        val screen = Robolectric.buildActivity(WellnessCheckActivity::class.java).setup().get()
        findText(screen.window.decorView, "אני בסדר")!!.performClick()
        assertTrue(screen.isFinishing)
        // Answering counts as an interaction at or after the prompt time, which resets the
        // silence.
        assertTrue(InactivityMonitor.getLastInteraction(app) >= shownAt)
        assertNull(prompt())

        runCheck()
        assertNull(sms.lastSentMultipartTextMessageParams)
        assertEquals(0L, wellness.getLong("pending_prompt_ms", 0L))
    }

    private fun findText(v: View, text: String): View? {
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), text)?.let { return it }
        return null
    }
}
