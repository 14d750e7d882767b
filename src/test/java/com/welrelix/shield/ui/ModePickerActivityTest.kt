package com.welrelix.shield.ui

import android.content.Context
import android.widget.Button
import com.welrelix.shield.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 3: each mode button stores its mode and goes on to consent; admin stays disabled. */
@RunWith(RobolectricTestRunner::class)
class ModePickerActivityTest {

    private fun pick(buttonId: Int): String? {
        val screen = Robolectric.buildActivity(ModePickerActivity::class.java).setup().get()
        // Admin is disabled on every build of the picker.
        assertFalse(screen.findViewById<Button>(R.id.btnAdminMode).isEnabled)
        screen.findViewById<Button>(buttonId).performClick()
        assertEquals(ConsentActivity::class.java.name, screen.startedClass())
        assertTrue(screen.isFinishing)
        // The preferences are shared across calls, so the second pick overwrites the first.
        return screen.getSharedPreferences("argos_app", Context.MODE_PRIVATE).getString("user_mode", null)
    }

    @Test
    fun seniorAndFamilyButtonsStoreTheirModeThenOpenConsent() {
        assertEquals("senior", pick(R.id.btnSeniorMode))
        assertEquals("family", pick(R.id.btnFamilyMode))
    }
}
