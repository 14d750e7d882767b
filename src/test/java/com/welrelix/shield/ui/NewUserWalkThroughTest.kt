package com.welrelix.shield.ui

import android.app.Activity
import android.content.Intent
import com.welrelix.shield.R
import com.welrelix.shield.ui.senior.SeniorMainActivity
import com.welrelix.shield.ui.senior.SeniorSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * From the README start (LauncherActivity on a fresh install) a new user goes age check -> mode ->
 * consent -> onboarding -> health check -> senior home, then opens every screen from there.
 */
@RunWith(RobolectricTestRunner::class)
class NewUserWalkThroughTest {

    /** Opens the screen that [from] started, as the system would. */
    private fun follow(from: Activity, expected: Class<out Activity>): Activity {
        // nextStartedActivity takes the intent off the queue, so each started screen is followed
        // only once.
        val intent: Intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
        assertEquals(expected.name, intent.component?.className)
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    private fun open(from: Activity, label: String, expected: Class<out Activity>): Activity {
        from.click(label)
        return follow(from, expected)
    }

    @Test
    fun newUserReachesTheSeniorHomeAndEveryScreenFromIt() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val age = follow(launcher, AgeVerificationActivity::class.java)
        age.click("אני בן/בת 18 ומעלה")
        // The age screen goes back to the launcher, which then sends the user on to the mode
        // picker.
        val picker = follow(follow(age, LauncherActivity::class.java), ModePickerActivity::class.java)
        picker.findViewById<android.view.View>(R.id.btnSeniorMode).performClick()
        val consent = follow(picker, ConsentActivity::class.java)
        consent.click("אני מסכים/ה")
        // Consent also goes back through the launcher before onboarding.
        val onboarding = follow(follow(consent, LauncherActivity::class.java), OnboardingActivity::class.java)
        onboarding.field("05X-XXXXXXX").setText("0521234567")
        onboarding.click("\u05e9\u05de\u05d5\u05e8 \u05d5\u05d4\u05e4\u05e2\u05dc \u05d4\u05d2\u05e0\u05d4")
        // Onboarding goes straight to the health check, not through the launcher.
        val health = follow(onboarding, HealthCheckActivity::class.java)
        health.click("סיום")
        val home = follow(follow(health, LauncherActivity::class.java), SeniorMainActivity::class.java)
        assertTrue(home.texts().contains("ARGOS שומר עליך"))

        // Each open uses up one started intent, so home can be reused for every screen.
        val cyber = open(home, "הגנה מהונאות", CyberMainActivity::class.java)
        open(cyber, "בדוק הודעה חשודה", ExplainActivity::class.java)
        val family = open(home, "מסך משפחה", FamilyStatusActivity::class.java)
        open(family, "צור קוד שיוך לבן משפחה", PairingActivity::class.java)
        open(family, "מקומות מוכרים ואיכון", KnownPlacesActivity::class.java)
        open(family, "דווח תקלה או שלח משוב", FeedbackActivity::class.java)
        val wellness = open(home, "בדיקת שלום והגנה", WellnessSettingsActivity::class.java)
        open(wellness, "הצג בדיקת שלום עכשיו (בדיקה)", WellnessCheckActivity::class.java)
        open(home, "בדיקת הגנה מלאה", HealthCheckActivity::class.java)
        open(home, "הגדרות", SeniorSettingsActivity::class.java)
        val help = open(home, "מה זה ארגוס", HelpActivity::class.java)
        val policy = open(help, "מדיניות פרטיות", PrivacyPolicyActivity::class.java)
        assertTrue(policy.texts().contains("מדיניות פרטיות"))
    }
}
