package com.welrelix.shield.scam

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import androidx.work.WorkManager
import com.welrelix.shield.detection.FraudPatternMatcher
import com.welrelix.shield.services.IncidentQueue
import com.welrelix.shield.ui.WarningOverlayActivity
import com.welrelix.shield.ui.texts
import com.welrelix.shield.ui.view
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 12: an SMS_RECEIVED broadcast with real PDUs -> detection -> warning, overlay, incident. */
@RunWith(RobolectricTestRunner::class)
class SmsScannerReceiverTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun bankScamInTwoPartsWarnsAndQueuesAnIncidentButAnOrdinaryMessageDoesNothing() {
        FraudPatternMatcher.releaseCache()   // a matcher left by another test may hold other patterns
        WorkManager.getInstance(app).cancelAllWork().result.get()  // no heartbeat draining the queue meanwhile
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // An ordinary message must leave no notification, overlay or incident.
        receive(deliverPdu("+972521112233", "היי, נתראה מחר בשש בערב? תביא את הילדים"))
        assertEquals(0, nm.allNotifications.size)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(0, IncidentQueue.size(app))

        val scam = "הבנק: חשבונך נחסם עקב פעילות חריגה. לחץ על הקישור ואמת את פרטיך מיד: http://leumi-secure.xyz/login"
        // 67 Hebrew chars are 134 UCS-2 bytes; plus the 6-byte header that makes 140, the most one
        // SMS carries.
        receive(deliverPdu("+972501234567", scam.take(67), 1), deliverPdu("+972501234567", scam.drop(67), 2))

        val notification = nm.allNotifications.single()
        assertEquals("argos_threats", notification.channelId)
        // The warning has a full-screen intent, so it can appear over the lock screen.
        assertNotNull(notification.fullScreenIntent)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WarningOverlayActivity::class.java.name, started.component?.className)
        assertEquals("+972501234567", started.getStringExtra("sender"))
        assertEquals("bank_impersonation", started.getStringExtra("category"))
        // The preview holds the joined text, so detection ran on the whole message and not on each
        // part.
        assertEquals(scam, started.getStringExtra("message_preview"))   // both parts, joined
        val incident = IncidentQueue.drain(app).single()
        assertEquals("he_bank_account_blocked", incident.getString("pattern_id"))

        // The overlay shows the sender and reports "understood" as the alert outcome.
        val overlay = Robolectric.buildActivity(WarningOverlayActivity::class.java, started).setup().get()
        assertTrue(overlay.texts().any { it.contains("+972501234567") })
        overlay.view("הבנתי, לא אגע בהודעה").performClick()
        assertTrue(overlay.isFinishing)
        // Telemetry is queued in prefs as JSON text under "q"; the checks below match raw
        // substrings.
        val telemetry = app.getSharedPreferences("argos_telemetry", 0).getString("q", "")!!
        assertTrue(telemetry.contains("\"kind\":\"fraud_decision\"") && telemetry.contains("\"verdict\":\"heeded\""))
    }

    private fun receive(vararg pdus: ByteArray) {
        val before = liveThreads()
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(*pdus)).putExtra("format", "3gpp"))
        // The first idle delivers the broadcast; the receiver then hands detection to a worker
        // thread.
        shadowOf(Looper.getMainLooper()).idle()
        joinWorkers(before)
        // The second idle runs what the worker posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A GSM SMS-DELIVER PDU in UCS-2 from an international number; [part] > 0 makes it part of a two-part message. */
    private fun deliverPdu(from: String, text: String, part: Int = 0): ByteArray {
        val out = ByteArrayOutputStream()
        val digits = from.removePrefix("+")
        out.write(0)                                   // no SMSC
        out.write(if (part > 0) 0x44 else 0x04)        // SMS-DELIVER, user-data header when multipart
        // The address length counts digits, not bytes; 0x91 marks the number as international.
        out.write(digits.length); out.write(0x91)
        (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2).forEach { out.write("${it[1]}${it[0]}".toInt(16)) }
        out.write(0); out.write(0x08)                  // PID, DCS = UCS-2
        out.write(byteArrayOf(0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00))
        // Both parts share this header except its last byte, the part number, so the receiver can
        // join them.
        val udh = if (part > 0) byteArrayOf(5, 0, 3, 7, 2, part.toByte()) else ByteArray(0)
        // UTF-16BE gives the UCS-2 bytes the DCS declares, two per Hebrew char.
        val body = text.toByteArray(Charsets.UTF_16BE)
        // For UCS-2 the user-data length counts octets, header included.
        out.write(udh.size + body.size); out.write(udh); out.write(body)
        return out.toByteArray()
    }
}
