/*
 * Warns the user, at most once per 12 hours, when the protections the app relies on were once all
 * in place and one or more has since gone missing. check is the entry point. It requires prior
 * consent and builds the list of missing items through criticalMissing. It then records in
 * argos_health whether everything was ever complete, and only after that throttles and calls
 * alert. alert posts a high-priority notification that opens HealthCheckActivity. The missing
 * items are Hebrew labels that alert embeds in the Hebrew message text.
 */
package com.welrelix.shield.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.welrelix.shield.R
import com.welrelix.shield.ui.HealthCheckActivity

import java.util.ArrayList

object PermissionWatch {
    private const val PREFS = "argos_health"
    private const val NOTIF_ID = 4101
    private const val CHANNEL = "argos_perm_watch"
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms, the minimum gap between two alerts.
     */
    private const val THROTTLE_MS = 12 * 60 * 60 * 1000L

    fun check(ctx: Context) {
        try {
            val appPrefs = ctx.getSharedPreferences("argos_app", Context.MODE_PRIVATE)
            if (!appPrefs.getBoolean("has_consented", false)) return
            val missing = criticalMissing(ctx)
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (missing.isEmpty()) {
                // Nothing in this code clears this flag once it is set, so every later gap in
                // permissions can alert.
                prefs.edit().putBoolean("perms_were_complete", true).apply()
                return
            }
            // A device that has never had every item in place stays silent, so a fresh install
            // with setup still pending does not alert.
            if (!prefs.getBoolean("perms_were_complete", false)) return
            val now = System.currentTimeMillis()
            // With no earlier alert the stored time is 0, so the first gap alerts at once. The
            // timestamp is saved before posting, so a failed post still counts against the
            // throttle.
            if (now - prefs.getLong("last_perm_alert", 0L) < THROTTLE_MS) return
            prefs.edit().putLong("last_perm_alert", now).apply()
            alert(ctx, missing)
        } catch (_: Exception) {}
    }

    private fun criticalMissing(ctx: Context): List<String> {
        val out = ArrayList<String>()
        try {
            // A missing family phone number is listed in the same way as a missing permission.
            if (InactivityMonitor.getFamilyPhones(ctx).isEmpty()) out.add("מספר משפחה להתראות")
            if (!has(ctx, Manifest.permission.SEND_SMS)) out.add("שליחת התראה למשפחה")
            // The runtime notification permission exists only from API 33, so older devices never
            // list it.
            if (android.os.Build.VERSION.SDK_INT >= 33 && !has(ctx, Manifest.permission.POST_NOTIFICATIONS)) out.add("הצגת התראות")
            if (!listenerOk(ctx)) out.add("קריאת הודעות לזיהוי הונאות")
        } catch (_: Exception) {}
        return out
    }

    private fun has(ctx: Context, perm: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

    private fun listenerOk(ctx: Context): Boolean = try {
        val flat = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners")
        // The setting is one string of enabled listener component names. A plain substring match
        // on the package name decides, and a null value means no listener is enabled.
        flat != null && flat.contains(ctx.packageName)
    } catch (_: Exception) { false }

    // Only called on API 26+
    private fun createPermanentWatchChannel(): NotificationChannel =
        NotificationChannel(CHANNEL, "ARGOS", NotificationManager.IMPORTANCE_DEFAULT)

    private fun alert(ctx: Context, missing: List<String>) {
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // NotificationChannel exists only from API 26. Creating a channel again with an
            // existing id does not reset the importance the user set for it.
            val na = android.os.Build.VERSION.SDK_INT >= 26
            if (na) {
                nm.createNotificationChannel(createPermanentWatchChannel())
            }
            val intent = Intent(ctx, HealthCheckActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later;
            // FLAG_UPDATE_CURRENT refreshes any existing intent with the same request code.
            val pi = PendingIntent.getActivity(ctx, NOTIF_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Any language other than "ru", including a failed lookup, gets the Hebrew texts, and
            // only the Hebrew body lists the missing items.
            val lang = try { InactivityMonitor.getLanguage(ctx) } catch (_: Exception) { "he" }
            val title = if (lang == "ru") "Защита ARGOS ослаблена" else "ההגנה של ARGOS ירדה"
            val text = if (lang == "ru") "Часть разрешений отключена. Нажмите, чтобы восстановить полную защиту."
                       else "חלק מההרשאות בוטלו (${missing.joinToString(", ")}). הקש כדי לחדש ולהחזיר את ההגנה המלאה."
            val builder = NotificationCompat.Builder(ctx, CHANNEL)
            builder.setSmallIcon(R.drawable.ic_launcher)
            builder.setContentTitle(title)
            builder.setContentText(text)
            // Expanded text style showing the full message
            val style = NotificationCompat.BigTextStyle()
            style.bigText(text)
            builder.setStyle(style)
            // Priority matters only before API 26; on newer devices the channel's default
            // importance applies.
            builder.priority = NotificationCompat.PRIORITY_HIGH
            builder.setCategory(NotificationCompat.CATEGORY_STATUS)
            builder.setContentIntent(pi)
            // Auto-cancel on tap
            builder.setAutoCancel(true)
            nm.notify(NOTIF_ID, builder.build())
        } catch (_: Exception) {}
    }
}
