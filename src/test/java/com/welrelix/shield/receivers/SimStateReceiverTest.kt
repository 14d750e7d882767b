package com.welrelix.shield.receivers

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import com.welrelix.shield.services.DeviceTheftMonitor
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.phoneCanSendSms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 16, SIM change: from the system broadcast to the family SMS and the trusted card. */
@RunWith(RobolectricTestRunner::class)
class SimStateReceiverTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each access reads the current application's services.
     */
    private val telephony get() = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))
    /**
     * The trusted identity is stored as "operator|name". It is empty while no card is trusted.
     */
    private fun trusted() = app.getSharedPreferences("argos_wellness", Context.MODE_PRIVATE)
        .getString("trusted_sim_identity", "")

    private fun card(state: Int, operator: String, name: String) {
        telephony.setSimState(state)
        telephony.setSimOperator(operator)
        telephony.setSimOperatorName(name)
    }

    /** The receiver checks on a thread of its own. */
    private fun waitFor(done: () -> Boolean) {
        // The deadline is 5 s on nanoTime. The final assertTrue re-checks, so a timeout fails the
        // test.
        val end = System.nanoTime() + 5_000_000_000L
        while (!done() && System.nanoTime() < end) Thread.sleep(10)
        assertTrue(done())
    }

    @Test
    fun aNewSimCardTextsTheFamilyOnceAndBecomesTheTrustedCard() {
        phoneCanSendSms()
        InactivityMonitor.setFamilyPhones(app, listOf("0521234567"))
        card(TelephonyManager.SIM_STATE_READY, "42501", "Partner")
        // The first card is trusted here, so the broadcast below sees a replaced card, not a first
        // one.
        DeviceTheftMonitor.trustCurrentSim(app)
        card(TelephonyManager.SIM_STATE_READY, "42503", "Pelephone")

        app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED"))
        shadowOf(Looper.getMainLooper()).idle()
        // The SMS is checked only after the new card has been trusted.
        waitFor { trusted() == "42503|Pelephone" }
        val sent = sms.lastSentMultipartTextMessageParams
        assertEquals("0521234567", sent.destinationAddress)
        assertTrue(sent.parts.joinToString("").contains("SIM"))
        // The number is kept so a failed text can be retried.
        assertEquals("0521234567", app.getSharedPreferences("argos_wellness", Context.MODE_PRIVATE)
            .getString("retry_phones", null))
    }

    @Test
    fun simTrustSkipsUnreadyAndBlankCardsTrustsTheFirstSilentlyAndEveryNewOne() {
        card(TelephonyManager.SIM_STATE_ABSENT, "42501", "Partner")
        DeviceTheftMonitor.checkSim(app)
        // An absent card is never trusted.
        assertEquals("", trusted())
        card(TelephonyManager.SIM_STATE_READY, "", "")       // a card that reports no operator
        DeviceTheftMonitor.checkSim(app)
        // A ready card with a blank operator and name is skipped too.
        assertEquals("", trusted())
        card(TelephonyManager.SIM_STATE_READY, "42501", "Partner")
        DeviceTheftMonitor.checkSim(app)                       // the first card: trusted, no alert
        assertEquals("42501|Partner", trusted())
        card(TelephonyManager.SIM_STATE_READY, "42503", "Pelephone")
        DeviceTheftMonitor.checkSim(app)                       // no family number: trusted all the same
        assertEquals("42503|Pelephone", trusted())
        // None of these checks sent an SMS.
        assertNull(sms.lastSentMultipartTextMessageParams)

        InactivityMonitor.setFamilyPhones(app, listOf("0521234567"))
        DeviceTheftMonitor.setEnabled(app, false)
        card(TelephonyManager.SIM_STATE_READY, "42502", "Cellcom")
        DeviceTheftMonitor.checkSim(app)                       // protection off: nothing
        // With protection off, the new card is not even trusted.
        assertEquals("42503|Pelephone", trusted())
        assertNull(sms.lastSentMultipartTextMessageParams)
    }
}
