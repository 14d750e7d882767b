package com.welrelix.shield.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Shows the "update available" notification and free-form beta messages.
 *
 * Two entry points:
 *  - [show]      → "עדכון זמין, גרסה X" (real update).
 *  - [showBetaMessage] → free-form beta message whose title and body are supplied by the caller.
 *
 * The critical-version flag promotes the update notification to high priority.
 */
object ApkUpdateNotifier {

    private const val CHANNEL_ID = "argos_updates"
    private const val NOTIFICATION_ID = 2001
    private const val NOTIFICATION_ID_BETA = 2002

    /** Default download URL, used when the caller doesn't pass its own. A tap opens this
     *  in the user's default browser. */
    const val DEFAULT_DOWNLOAD_URL = "https://downloads.example/"

    /**
     * Show the "update available" notification. The title is built from the version
     * and the `critical` flag; the body is the release notes. A tap opens [downloadUrl]
     * in the user's default browser, [DEFAULT_DOWNLOAD_URL] unless another is given.
     */
    fun show(
        context: Context,
        version: String,
        releaseNotes: String,
        critical: Boolean,
        downloadUrl: String = DEFAULT_DOWNLOAD_URL,
    ) {
        // Called on every show so the channel exists before notify on API 26+; re-creating an
        // existing channel with the same id is harmless and keeps the user's own settings.
        createChannel(context)
        val ru = isRu(context)
        val tap = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Request code 0 keeps this PendingIntent apart from the beta one (code 1). With
        // FLAG_UPDATE_CURRENT a later call replaces the stored URL instead of reusing the first
        // one.
        val pi = PendingIntent.getActivity(
            context,
            0,
            tap,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val title = if (critical) {
            if (ru) "Критическое обновление, версия $version" else "עדכון אבטחה קריטי, גרסה $version"
        } else {
            if (ru) "Доступно обновление, версия $version" else "עדכון זמין, גרסה $version"
        }
        // Blank release notes would leave an empty body, so a short tap prompt is shown instead.
        val body = releaseNotes.ifBlank {
            if (ru) "Нажмите, чтобы обновить" else "לחץ כדי לעדכן"
        }
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .apply {
                setSmallIcon(android.R.drawable.stat_sys_download)
                setContentTitle(title)
                // The collapsed line shows at most 80 characters; the expanded BigTextStyle
                // carries the full text.
                setContentText(body.take(80))
                setStyle(NotificationCompat.BigTextStyle().bigText(body))
                // Priority only matters below API 26. On newer versions the channel's
                // IMPORTANCE_DEFAULT decides, so critical updates are not raised there.
                setPriority(if (critical) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                setContentIntent(pi)
                addAction(0, if (ru) "Обновить" else "עדכן עכשיו", pi)
                setAutoCancel(true)
            }
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed id means a newer update notice replaces the older one rather than stacking.
        nm.notify(NOTIFICATION_ID, notif)
    }

    /**
     * Show a free-form beta-build message. An empty title falls back to "ARGOS"; the
     * body carries the supplied text. Tap opens FeedbackActivity so the user can reply.
     */
    fun showBetaMessage(context: Context, title: String, body: String) {
        createChannel(context)
        val ru = isRu(context)
        // Tap → FeedbackActivity so the user can leave their own message back.
        val tap = Intent(context, com.welrelix.shield.ui.FeedbackActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(
            context,
            1,
            tap,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .apply {
                setSmallIcon(android.R.drawable.ic_dialog_info)
                setContentTitle(if (title.isBlank()) "ARGOS" else title)
                setContentText(body.take(80))
                setStyle(NotificationCompat.BigTextStyle().bigText(body))
                setPriority(NotificationCompat.PRIORITY_DEFAULT)
                setContentIntent(pi)
                addAction(0, if (ru) "Сообщить об ошибке" else "דווח על באג", pi)
                setAutoCancel(true)
            }
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Its own id, so a beta message never replaces a pending update notice, and the other way
        // round.
        nm.notify(NOTIFICATION_ID_BETA, notif)
    }

    private fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(CHANNEL_ID, "ARGOS", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "App updates"
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * Any failure reading the language falls back to the Hebrew strings.
     */
    private fun isRu(context: Context): Boolean = try {
        InactivityMonitor.getLanguage(context) == "ru"
    } catch (_: Exception) {
        false
    }
}
