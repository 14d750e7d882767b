package com.welrelix.shield.ui

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 3: accept stores the consent and goes on along the route; decline stores nothing and closes. */
@RunWith(RobolectricTestRunner::class)
class ConsentActivityTest {

    @Test
    fun acceptStoresConsentAndDeclineOnlyCloses() {
        val declined = Robolectric.buildActivity(ConsentActivity::class.java).setup().get()
        declined.click("לא עכשיו")
        // Both activities share one application, so this file still shows what the second one
        // stores after accepting.
        val prefs = declined.getSharedPreferences("argos_app", Context.MODE_PRIVATE)
        assertFalse(prefs.contains("has_consented"))
        // A null started class means declining opened no other screen.
        assertNull(declined.startedClass())
        assertTrue(declined.isFinishing)

        val accepted = Robolectric.buildActivity(ConsentActivity::class.java).setup().get()
        accepted.click("אני מסכים/ה")
        // prefs was fetched before this activity existed, yet it sees the accepted value because
        // both use the one "argos_app" file.
        assertTrue(prefs.getBoolean("has_consented", false))
        assertEquals(LauncherActivity::class.java.name, accepted.startedClass())
        assertTrue(accepted.isFinishing)
    }
}
