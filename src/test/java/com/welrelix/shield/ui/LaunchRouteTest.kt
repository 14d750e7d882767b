package com.welrelix.shield.ui

import android.content.Context
import com.welrelix.shield.ui.senior.SeniorMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 2: LauncherActivity's route, age check -> mode -> consent -> onboarding -> home. */
@RunWith(RobolectricTestRunner::class)
class LaunchRouteTest {

    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("argos_app", Context.MODE_PRIVATE)

    /**
     * Each call builds a new launcher, which must finish once it has routed.
     */
    private fun route(): Class<*> {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertTrue(launcher.isFinishing)
        return Class.forName(shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun routeGoesAgeModeConsentOnboardingThenTheModesHome() {
        assertEquals(AgeVerificationActivity::class.java, route())
        // Each flag opens the next step, in this order.
        prefs.edit().putBoolean("age_verified", true).commit()
        assertEquals(ModePickerActivity::class.java, route())
        prefs.edit().putString("user_mode", "senior").commit()
        assertEquals(ConsentActivity::class.java, route())
        prefs.edit().putBoolean("has_consented", true).commit()
        assertEquals(OnboardingActivity::class.java, route())
        prefs.edit().putBoolean("onboarded", true).commit()
        assertEquals(SeniorMainActivity::class.java, route())
        // Family mode goes to its home even without onboarding.
        prefs.edit().putString("user_mode", "family").putBoolean("onboarded", false).commit()
        assertEquals(FamilyStatusActivity::class.java, route())
        // An unknown mode sends the user back to the picker.
        prefs.edit().putString("user_mode", "admin").commit()
        assertEquals(ModePickerActivity::class.java, route())
    }
}
