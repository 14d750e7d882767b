package com.welrelix.shield.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 3: the age confirmation is stored once and the route goes back to the launcher. */
@RunWith(RobolectricTestRunner::class)
class AgeVerificationActivityTest {

    @Test
    fun confirmingStoresTheAgeAndHandsTheRouteBack() {
        // A fresh Robolectric app has empty preferences, so the screen must start unverified.
        val screen = Robolectric.buildActivity(AgeVerificationActivity::class.java).setup().get()
        assertFalse(AgeVerificationActivity.isVerified(screen))
        screen.click("אני בן/בת 18 ומעלה")
        assertTrue(AgeVerificationActivity.isVerified(screen))
        // The route goes back to LauncherActivity and does not jump straight to the next screen.
        assertEquals(LauncherActivity::class.java.name, screen.startedClass())
        assertTrue(screen.isFinishing)
    }
}
