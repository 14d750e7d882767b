package com.welrelix.shield.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 10: help opens the privacy policy; each closes with its back button. */
@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {

    @Test
    fun helpOpensThePrivacyPolicyAndBothClose() {
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        help.click("מדיניות פרטיות")
        assertEquals(PrivacyPolicyActivity::class.java.name, help.startedClass())

        // Built separately, because Robolectric does not start the activity that help asked for.
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        assertTrue(policy.texts().contains("מה אנחנו אוספים"))
        policy.click("הבנתי, חזרה")
        assertTrue(policy.isFinishing)
        // Help stays open after starting the policy and closes only on its own button.
        help.click("הבנתי, חזרה")
        assertTrue(help.isFinishing)
    }
}
