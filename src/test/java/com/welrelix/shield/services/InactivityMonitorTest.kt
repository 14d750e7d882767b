package com.welrelix.shield.services

import com.welrelix.shield.services.InactivityMonitor.Action.NONE
import com.welrelix.shield.services.InactivityMonitor.Action.SEND_SMS
import com.welrelix.shield.services.InactivityMonitor.Action.SHOW_PROMPT
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The evaluate rules of the wellness check (job 14). */
@RunWith(RobolectricTestRunner::class)
class InactivityMonitorTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Local time on Tuesday 16 (day 17 = Wednesday) January 2024. */
    private fun at(day: Int, h: Int, m: Int = 0) =
        Calendar.getInstance().apply { clear(); set(2024, Calendar.JANUARY, day, h, m) }.timeInMillis

    private fun evaluate(now: Long) = InactivityMonitor.evaluate(app, now)

    @Before
    fun noShabbat() = InactivityMonitor.setObserveShabbat(app, false)

    @Test
    fun silenceIsMeasuredAgainstTheWindowOfTheTimeOfDay() {
        InactivityMonitor.debugSetLastInteraction(app, at(16, 8))
        assertEquals(NONE, evaluate(at(16, 13, 59)))          // 6 h window not yet over
        assertEquals(NONE, evaluate(at(16, 14, 30)))          // nap hours allow 6 + 3 h
        assertEquals(SHOW_PROMPT, evaluate(at(16, 17, 30)))   // day: 9.5 h > 6 h
        assertEquals(NONE, evaluate(at(16, 22, 30)))          // night: never prompts

        // A 24 h window: only the missed morning (expected 08:00 + 3 h) prompts.
        InactivityMonitor.setWindowHours(app, 24)
        InactivityMonitor.debugSetLastInteraction(app, at(16, 23))
        assertEquals(NONE, evaluate(at(17, 10, 59)))
        // Last seen 23:00; expected morning 08:00 + 3 h = 11:00, the first minute that prompts.
        assertEquals(SHOW_PROMPT, evaluate(at(17, 11, 0)))
    }

    @Test
    fun aShownPromptEscalatesAfterTheGraceMinutesUnlessSilenced() {
        InactivityMonitor.debugSetLastInteraction(app, at(16, 8))
        // Prompt shown 21:55; with 10 grace minutes the SMS is due at 22:05, not before.
        InactivityMonitor.markPromptShown(app, at(16, 21, 55))
        assertEquals(NONE, evaluate(at(16, 22, 4)))
        assertEquals(SEND_SMS, evaluate(at(16, 22, 5)))      // even at night

        InactivityMonitor.setEnabled(app, false)
        // Disabled, the check never escalates, even with a prompt past its grace.
        assertEquals(NONE, evaluate(at(16, 22, 5)))
        InactivityMonitor.setEnabled(app, true)
        InactivityMonitor.setAwayUntil(app, at(16, 23))       // away also drops the prompt
        assertEquals(NONE, evaluate(at(16, 22, 5)))
        InactivityMonitor.recordSiren(app, at(17, 12))        // 90 min shelter after a siren
        // Siren at 12:00, so silence counts again only from 13:30.
        assertEquals(NONE, evaluate(at(17, 13, 29)))
        assertEquals(SHOW_PROMPT, evaluate(at(17, 13, 30)))
    }
}
