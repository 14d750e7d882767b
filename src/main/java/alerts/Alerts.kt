package alerts

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.welrelix.shield.R
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.NotificationChannels
import com.welrelix.shield.ui.FamilyStatusActivity
import com.welrelix.shield.ui.LauncherActivity

private const val ALERT_NOTIF_ID = 5101
private const val FAMILY_NOTIF_ID = 5102

/** Creates the alert channel if needed and returns its id. */
private fun alertChannelId(ctx: Context, nm: NotificationManager): String {
    val ch = NotificationChannels.createAlertChannel(ctx.getString(R.string.alert_channel_name))
    ch.description = ctx.getString(R.string.alert_channel_desc)
    // Creating an existing channel again keeps the user's settings for it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(ch)
    return ch.id
}

private fun post(ctx: Context, id: Int, title: String, text: String, open: Intent) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val pi = PendingIntent.getActivity(ctx, id, open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val n = NotificationCompat.Builder(ctx, alertChannelId(ctx, nm))
        .setSmallIcon(R.drawable.ic_stat_argos)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setContentIntent(pi)
        .setAutoCancel(true)
        .build()
    nm.notify(id, n)
}

/** Notification on the alert channel (e.g. a push message); tapping opens the app. */
fun showAlert(ctx: Context, title: String, body: String) {
    try {
        post(ctx, ALERT_NOTIF_ID, title, body, Intent(ctx, LauncherActivity::class.java))
    } catch (_: Exception) {}
}

/**
 * Watcher-side notification that the watched person's status is alert or attention; tapping
 * opens the family screen. A newer status replaces the previous notification.
 */
fun showFamilyAlert(ctx: Context, nickname: String, overall: String, minutesSinceHeartbeat: Int?) {
    try {
        val ru = try { InactivityMonitor.getLanguage(ctx) == "ru" } catch (_: Exception) { false }
        val title = if (overall == "alert") {
            if (ru) "ARGOS: тревога у $nickname" else "ARGOS: התראה אצל $nickname"
        } else {
            if (ru) "ARGOS: требуется внимание ($nickname)" else "ARGOS: נדרשת תשומת לב אצל $nickname"
        }
        val seen = when {
            minutesSinceHeartbeat == null -> ""
            ru -> " Последняя связь $minutesSinceHeartbeat мин. назад."
            else -> " קשר אחרון לפני $minutesSinceHeartbeat דקות."
        }
        val text = (if (ru) "Нажмите, чтобы посмотреть состояние." else "הקש כדי לראות את המצב.") + seen
        post(ctx, FAMILY_NOTIF_ID, title, text, Intent(ctx, FamilyStatusActivity::class.java))
    } catch (_: Exception) {}
}
