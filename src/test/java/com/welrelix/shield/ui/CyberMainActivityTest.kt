package com.welrelix.shield.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import com.welrelix.shield.services.InactivityMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 4: the scam-protection home: help card calls the family, chips, nav without itself, self-test. */
@RunWith(RobolectricTestRunner::class)
class CyberMainActivityTest {

    @Test
    fun helpCardChipsNavAndSelfTest() {
        val home = Robolectric.buildActivity(CyberMainActivity::class.java).setup().get()
        // The number is stored after setup, so the help card must read it when tapped, not when
        // the screen is built.
        InactivityMonitor.setFamilyPhone(home, "0521234567")

        (home.view("קיבלת הודעה או שיחה חשודה?").parent as View).performClick()
        val call = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:0521234567", call.dataString)

        home.click("בדוק הודעה חשודה")
        assertEquals(ExplainActivity::class.java.name, home.startedClass())
        home.click("איך ARGOS עוזר")
        assertEquals(HelpActivity::class.java.name, home.startedClass())
        home.click("מסך משפחה")
        assertEquals(FamilyStatusActivity::class.java.name, home.startedClass())
        // The nav on this screen offers no button leading back to itself.
        assertTrue(allViews(home.window.decorView).none { it is Button && it.text == "הגנה מהונאות" })

        // performLongClick returns true only when a listener took the long press, here the
        // self-test on the status card.
        assertTrue((home.view("חלק מההגנה כבוי, צריך לתקן").parent as View).performLongClick())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("בדיקה עצמית"))
    }
}
