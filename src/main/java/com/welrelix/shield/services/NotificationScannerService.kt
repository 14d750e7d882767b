package com.welrelix.shield.services

import android.app.Notification
import android.content.Context
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import com.welrelix.shield.receivers.SmsScannerReceiver

/**
 * Scans the messages that other apps post as notifications, the counterpart of SmsScannerReceiver:
 * a detection warns the same way, with the posting app as the source. The default SMS app is
 * skipped, since its messages already came through the SMS receiver.
 */
class NotificationScannerService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        try {
            val source = sbn.packageName
            if (source == packageName || source == Telephony.Sms.getDefaultSmsPackage(this)) return
            // the same feature switch the SMS receiver reads
            if (!getSharedPreferences("argos_features", Context.MODE_PRIVATE).getBoolean("feature_master", true)) return
            val extras = sbn.notification.extras
            val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
            val body = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()
            val text = listOf(title, body).filter { it.isNotBlank() }.joinToString("\n")
            if (text.isBlank()) return
            val ctx = applicationContext
            val receiver = SmsScannerReceiver()
            Thread { receiver.scanMessage(ctx, text, title.ifBlank { source }, receiver, source) }.start()
        } catch (_: Exception) {}
    }
}
