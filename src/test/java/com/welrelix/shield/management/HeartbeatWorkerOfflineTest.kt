package com.welrelix.shield.management

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.telephony.SmsManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import com.welrelix.shield.receivers.SmsSentReceiver
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.IncidentQueue
import com.welrelix.shield.services.WellnessSmsSender
import com.welrelix.shield.services.phoneCanSendSms
import com.welrelix.shield.services.workerParams
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 18, the parts that run without the backend: power-save skip and the SMS retry. */
@RunWith(RobolectricTestRunner::class)
class HeartbeatWorkerOfflineTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun heartbeatRetriesFailedFamilySmsButInPowerSaveLeavesEverythingQueued() {
        // No scheduled heartbeat may send the retry before this test runs the worker itself.
        // result.get() waits for the cancel to finish.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        phoneCanSendSms()
        InactivityMonitor.setFamilyPhones(app, listOf("0521234567"))
        WellnessSmsSender.sendFamilyAlert(app, WellnessSmsSender.AlertKind.INACTIVITY)
        // Request code 7000 is the sent report of the first family number. FLAG_NO_CREATE fetches
        // only the PendingIntent the send registered. The failure code marks that number for
        // retry.
        PendingIntent.getBroadcast(app, 7000, Intent(app, SmsSentReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
            .send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null)
        shadowOf(Looper.getMainLooper()).idle()
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        // Cleared, so the null check below sees only what the worker sends.
        sms.clearLastSentMultipartTextMessageParams()
        val wellness = app.getSharedPreferences("argos_wellness", Context.MODE_PRIVATE)
        val power = shadowOf(app.getSystemService(PowerManager::class.java))

        power.setIsPowerSaveMode(true)
        // In power save the worker still reports success, but it sends nothing and the incident
        // stays queued.
        assertEquals(Result.success(), runBlocking { HeartbeatWorker(app, workerParams(app)).doWork() })
        assertEquals(1, IncidentQueue.size(app))
        assertNull(sms.lastSentMultipartTextMessageParams)

        power.setIsPowerSaveMode(false)
        runBlocking { HeartbeatWorker(app, workerParams(app)).doWork() }
        assertEquals("0521234567", sms.lastSentMultipartTextMessageParams.destinationAddress)
        // Only the run outside power save counts as a retry attempt.
        assertEquals(1, wellness.getInt("retry_attempts", 0))
    }
}
