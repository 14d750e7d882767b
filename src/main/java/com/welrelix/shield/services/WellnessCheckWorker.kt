package com.welrelix.shield.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.api.EventLogger
import com.welrelix.shield.R
import com.welrelix.shield.ui.WellnessCheckActivity

/**
 * Periodic wellness check (scheduled by ArgosApp): asks [InactivityMonitor] what to do, shows the
 * "are you OK?" prompt, or, when the prompt went unanswered, sends the family SMS. Also runs the
 * permission watch.
 */
class WellnessCheckWorker(
    ctx: Context,
    params: WorkerParameters
) : Worker(ctx, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        try { PermissionWatch.check(ctx) } catch (_: Exception) {}
        try {
            when (InactivityMonitor.evaluate(ctx)) {
                InactivityMonitor.Action.SHOW_PROMPT -> {
                    // Stamped first: the grace time before the SMS runs from the prompt.
                    InactivityMonitor.markPromptShown(ctx)
                    showPrompt(ctx)
                }
                InactivityMonitor.Action.SEND_SMS -> {
                    cancelPrompt(ctx)
                    WellnessSmsSender.sendFamilyAlert(ctx, WellnessSmsSender.AlertKind.INACTIVITY)
                    EventLogger.reportAlertOutcome(ctx, "wellness", "timeout")
                    InactivityMonitor.clearPrompt(ctx)
                }
                InactivityMonitor.Action.NONE -> {}
            }
        } catch (_: Exception) {}
        return Result.success()
    }

    private fun showPrompt(ctx: Context) {
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val ch = NotificationChannels.createWellnessCheckChannel()
            NotificationChannels.setInactivityDescription(ch)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(ch)
            val ru = try { InactivityMonitor.getLanguage(ctx) == "ru" } catch (_: Exception) { false }
            val open = PendingIntent.getActivity(ctx, NOTIF_ID,
                Intent(ctx, WellnessCheckActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val text = if (ru) "Нажмите, чтобы подтвердить, что всё в порядке" else "הקש כדי לאשר שהכל בסדר"
            val n = NotificationCompat.Builder(ctx, ch.id)
                .setSmallIcon(R.drawable.ic_stat_argos)
                .setContentTitle(if (ru) "Всё в порядке?" else "הכל בסדר?")
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .setAutoCancel(true)
                .build()
            nm.notify(NOTIF_ID, n)
        } catch (_: Exception) {}
    }

    companion object {
        private const val NOTIF_ID = 4401

        /** Takes the "are you OK?" prompt down: the SMS went out, or the user answered. */
        fun cancelPrompt(ctx: Context) {
            try {
                (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID)
            } catch (_: Exception) {}
        }
    }
}
