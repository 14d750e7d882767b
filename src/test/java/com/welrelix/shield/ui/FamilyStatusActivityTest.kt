package com.welrelix.shield.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.welrelix.shield.services.InactivityMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 5: the family screen's local summary and settings, and the unpaired family prompt. */
@RunWith(RobolectricTestRunner::class)
class FamilyStatusActivityTest {

    @Test
    fun localFormShowsTheSummaryAndItsSettingsAndButtonsWork() {
        val ctx = RuntimeEnvironment.getApplication()
        // Stored with a dash; the dial and WhatsApp links below expect the digits only.
        InactivityMonitor.setFamilyPhone(ctx, "052-1234567")
        val controller = Robolectric.buildActivity(FamilyStatusActivity::class.java).setup()
        val screen = controller.get()
        assertTrue(screen.texts().contains("מצב ההורה"))
        assertTrue(screen.texts().contains("רגיל, הכל פעיל"))

        // Setting isChecked fires the switch's listener, which stores the value at once.
        screen.switchFor("ההורה לא זמין כעת").isChecked = true
        assertTrue(InactivityMonitor.isAway(ctx))
        screen.switchFor("זיהוי נפילה").isChecked = false
        assertFalse(InactivityMonitor.isFallEnabled(ctx))
        screen.switchFor("בדיקת הונאות חכמה (AI)").isChecked = false
        assertFalse(InactivityMonitor.isCloudAiConsent(ctx))
        // One tap steps the window from 6 to 9 hours.
        screen.click("שעות ללא פעילות עד בדיקת שלום: 6 (הקש לשינוי)")
        assertEquals(9, InactivityMonitor.getWindowHours(ctx))
        // One tap steps the grace time from 30 to 45 seconds.
        screen.click("שניות לביטול לפני הודעה למשפחה בנפילה: 30 (הקש לשינוי)")
        assertEquals(45, InactivityMonitor.getFallGraceSeconds(ctx))
        // Each of those clicks rebuilt the screen with the stored values.
        assertTrue(screen.texts().contains("מצב היעדרות פעיל"))
        assertTrue(screen.texts().contains("שניות לביטול לפני הודעה למשפחה בנפילה: 45 (הקש לשינוי)"))

        screen.click("התקשר למשפחה עכשיו")
        assertEquals("tel:0521234567", shadowOf(screen).nextStartedActivity.dataString)
        val asked = shadowOf(screen).lastRequestedPermission  // granted after dialing: no second call
        shadowOf(screen).clearNextStartedActivities()
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNull(shadowOf(screen).nextStartedActivity)
        screen.click("פתח וידאו בוואטסאפ")
        val chat = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        // The link swaps the leading 0 for 972: 052-1234567 becomes 972521234567.
        assertEquals("https://wa.me/972521234567", chat.dataString)

        val buttons = mapOf(
            "צור קוד שיוך לבן משפחה" to PairingActivity::class.java,
            "הצג בדיקת שלום עכשיו (בדיקה)" to WellnessCheckActivity::class.java,
            "בדיקת הגנה מלאה" to HealthCheckActivity::class.java,
            "מקומות מוכרים ואיכון" to KnownPlacesActivity::class.java,
            "דווח תקלה או שלח משוב" to FeedbackActivity::class.java,
        )
        for ((label, target) in buttons) {
            screen.click(label)
            // The label is the assertion message, so a failure names the button.
            assertEquals(label, target.name, screen.startedClass())
        }
    }

    @Test
    fun unpairedFamilyModeAsksToPair() {
        // commit writes synchronously, so the mode is in place before the screen is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("argos_app", Context.MODE_PRIVATE)
            .edit().putString("user_mode", "family").commit()
        val screen = Robolectric.buildActivity(FamilyStatusActivity::class.java).setup().get()
        assertTrue(screen.texts().contains("חיבור לטלפון של ההורה"))
        // Without pairing, the family form shows no call button.
        assertFalse(screen.texts().contains("התקשר למשפחה עכשיו"))
        screen.click("חבר את הטלפון של ההורה")
        assertEquals(PairingActivity::class.java.name, screen.startedClass())
    }
}
