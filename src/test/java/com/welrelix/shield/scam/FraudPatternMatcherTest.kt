package com.welrelix.shield.scam

import com.welrelix.shield.detection.FraudPatternMatcher
import com.welrelix.shield.services.InactivityMonitor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BackendStandIn

/** FraudPatternMatcher.detect: the cloud (the backend stand-in) is asked about a borderline verdict only with consent. */
@RunWith(RobolectricTestRunner::class)
class FraudPatternMatcherTest {

    @Test
    fun borderlineVerdictIsRaisedByTheCloudOnlyWithConsent() {
        BackendStandIn.startShared()
        val app = RuntimeEnvironment.getApplication()
        FraudPatternMatcher.releaseCache()   // a matcher left by another test may hold other patterns
        val prize = "זכית בהגרלה! לקבלת פרס השב דחוף"   // 3 of 5 keywords + a red flag: 50; the stand-in calls it a scam
        // Consent off first, so this first score is the local one alone.
        InactivityMonitor.setCloudAiConsent(app, false)
        // 50 is the local score; with no consent the cloud is never asked.
        assertEquals(50, FraudPatternMatcher.detect(app, prize, "x")!!.riskScore)
        InactivityMonitor.setCloudAiConsent(app, true)
        assertEquals(70, FraudPatternMatcher.detect(app, prize, "x")!!.riskScore)
        // An ordinary message gets no verdict at all, even with consent still on.
        assertEquals(null, FraudPatternMatcher.detect(app, "נתראה מחר בשש", "x"))
    }
}
