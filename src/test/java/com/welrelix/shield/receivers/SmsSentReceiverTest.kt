package com.welrelix.shield.receivers

import alerts.RetryScheduler
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import androidx.work.WorkManager
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.WellnessSmsSender
import com.welrelix.shield.services.phoneCanSendSms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/** Family SMS delivery reports, the sticky FAILED status and the retry of failed numbers. */
@RunWith(RobolectricTestRunner::class)
class SmsSentReceiverTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val wellness get() = app.getSharedPreferences("argos_wellness", Context.MODE_PRIVATE)
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))

    @Before
    fun alertTwoNumbers() {
        WorkManager.getInstance(app).cancelAllWork().result.get()  // no heartbeat retrying meanwhile
        phoneCanSendSms()
        InactivityMonitor.setFamilyPhones(app, listOf("0521234567", "0547654321"))
        // Both numbers are texted, one send each.
        WellnessSmsSender.sendFamilyAlert(app, WellnessSmsSender.AlertKind.INACTIVITY)
        // Cleared, so later asserts see only retries.
        sms.clearLastSentMultipartTextMessageParams()
    }

    /** The radio's report on the message to family number [dest]. */
    private fun report(dest: Int, code: Int) {
        // Each number has its own report, with request code 7000 + index·100: 7000 for the first
        // and 7100 for the second. FLAG_NO_CREATE only fetches the existing PendingIntent, and the
        // code is the radio's result.
        PendingIntent.getBroadcast(app, 7000 + dest * 100, Intent(app, SmsSentReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE).send(app, code, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aFailedNumberStaysFailedAndOnlyItIsRetriedUntilAllAreSent() {
        report(0, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        assertEquals("FAILED", wellness.getString("last_sms_status", null))
        report(0, Activity.RESULT_OK)                  // a later part went through: still FAILED
        report(1, Activity.RESULT_OK)
        // The overall status stays FAILED while any number has failed.
        assertEquals("FAILED", wellness.getString("last_sms_status", null))
        assertEquals("FAILED", wellness.getString("retry_st_0", null))
        assertEquals("SENT", wellness.getString("retry_st_1", null))

        RetryScheduler.schedule(app)                   // as the heartbeat runs it
        // Only the failed number is sent again.
        assertEquals("0521234567", sms.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals(1, wellness.getInt("retry_attempts", 0))
        report(0, Activity.RESULT_OK)
        assertEquals("SENT", wellness.getString("last_sms_status", null))
        // Once every number is sent, the retry body is dropped, so the next schedule sends
        // nothing.
        assertNull(wellness.getString("retry_body", null))

        sms.clearLastSentMultipartTextMessageParams()
        RetryScheduler.schedule(app)
        assertNull(sms.lastSentMultipartTextMessageParams)
    }

    @Test
    @Config(shadows = [SmsRefused::class])
    fun aSendThatThrowsIsFailedForTheRetry() {
        // No report is needed: the exception thrown during setup's send already marks both numbers
        // failed.
        assertEquals("FAILED", wellness.getString("retry_st_0", null))
        assertEquals("FAILED", wellness.getString("retry_st_1", null))
        assertEquals("FAILED", wellness.getString("last_sms_status", null))
    }

    @Test
    fun retriesEndAfterTwelveAttempts() {
        report(0, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        // At 12 attempts, schedule sends nothing and drops the body.
        wellness.edit().putInt("retry_attempts", 12).commit()
        RetryScheduler.schedule(app)
        assertNull(sms.lastSentMultipartTextMessageParams)
        assertNull(wellness.getString("retry_body", null))
    }
}

/** A phone that refuses to send, as without the SMS permission. */
@Implements(SmsManager::class)
class SmsRefused : ShadowSmsManager() {
    /**
     * Throws from the send as the platform does without SEND_SMS.
     */
    @Implementation
    override fun sendMultipartTextMessage(destinationAddress: String?, scAddress: String?, parts: ArrayList<String>?,
        sentIntents: ArrayList<PendingIntent>?, deliveryIntents: ArrayList<PendingIntent>?): Unit = throw SecurityException("SEND_SMS")
}
