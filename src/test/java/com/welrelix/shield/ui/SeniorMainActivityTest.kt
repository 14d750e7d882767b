package com.welrelix.shield.ui

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.ui.senior.SeniorMainActivity
import com.welrelix.shield.ui.senior.SeniorSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 4: the senior home's help button (with its confirm dialog), its nav and the self-test. */
@RunWith(RobolectricTestRunner::class)
class SeniorMainActivityTest {

    @Test
    fun helpButtonConfirmsThenCallsTheFamily() {
        val home = Robolectric.buildActivity(SeniorMainActivity::class.java).setup().get()
        home.click("עזרה! התקשר למשפחה")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("לא הוגדר מספר משפחה", ShadowToast.getTextOfLatestToast())

        InactivityMonitor.setFamilyPhone(home, "052-1234567")
        home.click("עזרה! התקשר למשפחה")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(null, shadowOf(home).nextStartedActivity)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val call = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:0521234567", call.dataString)
    }

    @Test
    fun navOpensEveryOtherScreen() {
        val home = Robolectric.buildActivity(SeniorMainActivity::class.java).setup().get()
        val nav = mapOf(
            "הגנה מהונאות" to CyberMainActivity::class.java,
            "מסך משפחה" to FamilyStatusActivity::class.java,
            "בדיקת שלום והגנה" to WellnessSettingsActivity::class.java,
            "בדיקת הגנה מלאה" to HealthCheckActivity::class.java,
            "הגדרות" to SeniorSettingsActivity::class.java,
            "מה זה ארגוס" to HelpActivity::class.java,
        )
        for ((label, target) in nav) {
            home.click(label)
            assertEquals(label, target.name, home.startedClass())
        }
    }

    @Test
    fun longPressOnTheStatusCardRunsTheTheftSelfTest() {
        val home = Robolectric.buildActivity(SeniorMainActivity::class.java).setup().get()
        val status = home.view("חלק מההגנה כבוי, צריך לתקן").parent as View
        assertTrue(status.performLongClick())
        val decision = home.getSharedPreferences("argos_qa", 0).getString("theft_decision", null)
        assertTrue(decision, decision == "FIRE" || decision == "suppressed_screen_on")
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("בדיקה עצמית: זיהוי חטיפה עובד"))
    }
}
