package com.welrelix.shield.scam

import android.os.Looper
import com.welrelix.shield.detection.FraudPatternMatcher
import com.welrelix.shield.services.InactivityMonitor
import android.widget.EditText
import com.welrelix.shield.ui.ExplainActivity
import com.welrelix.shield.ui.allViews
import com.welrelix.shield.ui.texts
import com.welrelix.shield.ui.view
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStandIn

/** Job 9: the explain button; the backend stand-in gives the cloud second opinion. */
@RunWith(RobolectricTestRunner::class)
class ExplainActivityTest {

    @Test
    fun localVerdictStandsWithoutConsentAndTheCloudCanOnlyRaiseIt() {
        BackendStandIn.startShared()
        FraudPatternMatcher.releaseCache()   // a matcher left by another test may hold other patterns
        val activity = Robolectric.buildActivity(ExplainActivity::class.java).setup().get()
        // Locally "caution" (3 of 5 prize keywords + a red flag: 50); the stand-in calls it danger (prize + urgency).
        val prize = "זכית בהגרלה! לקבלת פרס השב דחוף"
        // Locally "danger" (relative on a new number, with coercion); the stand-in rates it lower.
        val relative = "אמא זה אני, הטלפון שלי נשבר וזה המספר החדש שלי. אל תספרי לאבא"

        InactivityMonitor.setCloudAiConsent(activity, false)
        // Without consent only the local verdict is shown.
        assertTrue(explain(activity, prize).contains("זהירות — הודעה חשודה"))

        InactivityMonitor.setCloudAiConsent(activity, true)
        val raised = explain(activity, prize)
        // With consent, the cloud raises the prize text to danger and the list of signs found is
        // shown.
        assertTrue(raised.contains("מסוכן — כנראה הונאה"))
        assertTrue(raised.any { it.startsWith("סימנים שנמצאו") })
        val kept = explain(activity, relative)
        assertTrue(kept.contains("מסוכן — כנראה הונאה"))
        assertFalse(kept.any { it.startsWith("סימנים שנמצאו") })
        assertTrue(explain(activity, "נתראה מחר בשש אצל סבתא").contains("נראה בטוח"))   // sent with link "none"
    }

    /** Types [text], taps the button and returns the texts on screen once the verdict is shown. */
    private fun explain(activity: ExplainActivity, text: String): List<String> {
        val root = activity.window.decorView
        // The first EditText on screen takes the message.
        allViews(root).filterIsInstance<EditText>().first().setText(text)
        val before = liveThreads()
        activity.view("הסבירו לי").performClick()
        // Workers are joined before idle(), so anything they post to the main looper is there to
        // run.
        joinWorkers(before)
        shadowOf(Looper.getMainLooper()).idle()
        return activity.texts()
    }
}
