/*
 * Scans incoming SMS broadcasts for fraud: the messages are extracted, their bodies joined per
 * sender, and each sender's text is passed to FraudPatternMatcher.detect on a background thread. A
 * hit leads to a warning, shown both as a high-priority notification with a full-screen intent and
 * as a direct launch of WarningOverlayActivity, and then to ThreatReporter.report. scanMessage is
 * internal and takes the receiver and a source label, so other code can reuse the same path for
 * non-SMS messages.
 */
package com.welrelix.shield.receivers

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Telephony
import android.telephony.SmsMessage
import android.util.Log

import androidx.core.app.NotificationCompat

import com.welrelix.shield.detection.FraudPatternMatcher
import com.welrelix.shield.services.NotificationChannels
import com.welrelix.shield.services.ThreatReporter
import com.welrelix.shield.ui.WarningOverlayActivity

/** Intercepts incoming SMS messages and checks against fraud pattern matcher */
class SmsScannerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        // feature flag: כשהמתג הראשי כבוי לא סורקים
        try {
            val prefs = context.getSharedPreferences("argos_features", Context.MODE_PRIVATE)
            // Scanning runs when the key is absent; if reading preferences throws, the check is
            // skipped and scanning continues.
            if (!prefs.getBoolean("feature_master", true)) return
        } catch (e: Exception) {}

        // No extras, a failed extraction or an empty list all end here without scanning.
        val messages = extractMessages(intent.extras) ?: return
        if (messages.isEmpty()) return

        // group multipart messages by sender
        val groupedBySender = messages.groupBy { it.originatingAddress ?: "unknown" }
        for ((sender, parts) in groupedBySender) {
            // Parts are joined in arrival order with no separator, and a null body adds nothing.
            // Separate messages from the same sender in one broadcast are merged too.
            val fullBody = parts.joinToString("") { it.messageBody ?: "" }
            processMessage(context, sender, fullBody)
        }
    }

    private fun extractMessages(bundle: Bundle?): List<SmsMessage>? {
        if (bundle == null) return null
        return try {
            // The extras are copied into a fresh Intent so getMessagesFromIntent can read them;
            // exceptions are logged and reported as null.
            Telephony.Sms.Intents.getMessagesFromIntent(android.content.Intent().putExtras(bundle))?.toList()
        } catch (e: Exception) {
            Log.e("ArgosSms", "Failed to extract messages", e)
            null
        }
    }

    private fun processMessage(context: Context, sender: String, body: String) {
        // onReceive returns without waiting for the scan; the receiver itself is passed so
        // scanMessage can call its private surfaceWarning.
        Thread { scanMessage(context, body, sender, this) }.start()
    }

    /** Also scans other apps' messages for NotificationScannerService, with the posting app as [source]. */
    internal fun scanMessage(context: Context, body: String, sender: String, receiver: SmsScannerReceiver, source: String = "sms") {
        try {
            val fraudResult = FraudPatternMatcher.detect(context, body, sender)
            if (fraudResult != null) {
                // The warning is surfaced before the report, and only when detect returns
                // non-null; an exception from either is logged and ends handling of that message.
                receiver.surfaceWarning(context, sender, fraudResult, body, source)
                ThreatReporter.report(context, source, sender, fraudResult, body)
            }
        } catch (e: Exception) {
            Log.e("ArgosSms", "Processing failed", e)
        }
    }

    private fun surfaceWarning(context: Context, sender: String, result: FraudPatternMatcher.DetectionResult, messagePreview: String, source: String) {
        // direct activity launch as belt-and-suspenders backup
        val warningIntent = Intent(context, WarningOverlayActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("sender", sender)
            putExtra("source", source)
            putExtra("category", result.category)
            putExtra("severity", result.severity)
            putExtra("risk_score", result.riskScore)
            // The preview is capped at 140 characters.
            putExtra("message_preview", messagePreview.take(140))
        }
        // activity launch מ-receiver נחסם בגרסאות Android חדשות, לכן נשלחת גם התראה עם fullScreenIntent
        try {
            // The request code comes from the pattern id, so with FLAG_UPDATE_CURRENT a later hit
            // on the same pattern updates the extras of the existing PendingIntent.
            val pi = PendingIntent.getActivity(
                context, ("sms" + result.patternId).hashCode(), warningIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Below API 26 no notification is posted, and only the direct launch at the end is
            // attempted.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                val nm = context.getSystemService(NotificationManager::class.java)
                // The threat channel is created on demand before posting to the argos_threats
                // channel id.
                if (nm != null && NotificationChannels.getThreatChannel(nm) == null) {
                    nm.createNotificationChannel(NotificationChannels.createChannel(context.getString(com.welrelix.shield.R.string.ch_threats)))
                }
                val notif = NotificationCompat.Builder(context, "argos_threats")
                    .setSmallIcon(com.welrelix.shield.R.drawable.ic_argos)
                    .setContentTitle(if (source == "sms") "ARGOS, זוהתה הודעת SMS חשודה" else "ARGOS, זוהתה הודעה חשודה")
                    .setContentText("לחץ לפרטים")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setContentIntent(pi).setFullScreenIntent(pi, true).setAutoCancel(true).build()
                // The notification id is the pattern id hash plus 2200, so a repeat of the same
                // pattern replaces the earlier notification instead of adding another.
                nm?.notify(result.patternId.hashCode() + 2200, notif)
            }
        } catch (e: Exception) {
            Log.e("ArgosSms", "notify failed", e)
        }
        // ושנית — שיגור ישיר של ה-activity
        try { context.startActivity(warningIntent) } catch (e: Exception) {}
    }
}
