/*
 * Samples battery temperature from the sticky battery broadcast, records the last and peak
 * readings, and raises throttled alerts for overheating or cold. sampleAndCheck is the entry
 * point. It stores the readings and an overheat streak in one preferences file, then calls at most
 * one of alertOverheat or alertCold, and overheat takes precedence. Each alert posts a
 * high-priority notification with a full-screen intent into the launcher, and sends a family SMS
 * when a family phone is set; only the overheat alert also reports to ThreatReporter. The throttle
 * timestamps live in the same preferences, so the alert functions never throttle themselves, and
 * simulate reaches them without touching that state.
 */
package com.welrelix.shield.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.welrelix.shield.R
import com.welrelix.shield.ui.LauncherActivity

/**
 * Следит за температурой батареи телефона: предупреждает о перегреве и о переохлаждении,
 * при заданном номере семьи отправляет SMS.
 */
object DeviceHealth {

    /**
     * Holds temp_last, temp_max, temp_at, overheat_streak and both last-alert timestamps; every
     * reader and writer in this object uses this name.
     */
    private const val PREFS = "argos_health"
    /** Порог перегрева, десятые °C. 48.0°C = 480. */
    private const val DANGER_TENTHS = 480
    /** Порог переохлаждения, десятые °C. ≤ 5.0°C = 50. */
    private const val COLD_TENTHS = 50
    /**
     * The distinct ids also serve as PendingIntent request codes, so the overheat and cold content
     * intents stay separate instead of overwriting each other.
     */
    private const val NOTIF_ID = 4001 // перегрев; холод использует NOTIF_ID + 1
    private const val COLD_THROTTLE_MS = 30L * 60L * 1000L // не более 1 раза / 30 минут
    private const val CHANNEL = "argos_overheat"
    /** Не чаще 1 раза в 10 минут. */
    private const val ALERT_THROTTLE_MS = 10L * 60L * 1000L

    /** Снять текущую температуру батареи, обновить последнюю/макс и предупредить о перегреве или холоде. */
    fun sampleAndCheck(ctx: Context) {
        try {
            // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
            // without registering anything; a null result skips the sample.
            val i = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
            val temp = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE) // десятые °C
            val health = i.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)
            // Battery temperature comes in tenths of a degree, so 0 or a missing extra means no
            // reading. A sub-zero reading is real and reaches the cold check.
            if (temp == 0 || temp == Int.MIN_VALUE) return // нет сенсора/невалидно
            val now = System.currentTimeMillis()
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

            // temp_max starts at 0, so a sub-zero reading never becomes the peak; e.g. a stored
            // 452 and a new 470 give 470, while -30 leaves 0.
            val newMax = maxOf(p.getInt("temp_max", 0), temp)
            p.edit().putInt("temp_last", temp).putInt("temp_max", newMax)
                    .putLong("temp_at", now).apply()

            val overheatByFlag = health == BatteryManager.BATTERY_HEALTH_OVERHEAT
            val overheatByTemp = temp >= DANGER_TENTHS
            val coldByFlag = health == BatteryManager.BATTERY_HEALTH_COLD
            // Cold means the COLD flag or at most 5.0°C, and a sub-zero reading such as -40
            // qualifies; cold is evaluated only when the overheat condition is false.
            val coldByTemp = temp <= COLD_TENTHS

            // Сколько замеров подряд температура держится на пороге перегрева.
            val streak = if (overheatByTemp) p.getInt("overheat_streak", 0) + 1 else 0
            // Any reading below 480 resets the streak to 0. For example, readings of 485 then 490
            // reach streak 2 and alert on the second call, while 485, 470, 485 never gets past 1.
            p.edit().putInt("overheat_streak", streak).apply()

            // ПЕРЕГРЕВ: по флагу батареи сразу, по температуре — со второго замера подряд.
            if (overheatByFlag || (overheatByTemp && streak >= 2)) {
                    // last_overheat_alert defaults to 0, so the first qualifying sample alerts;
                    // afterwards now minus the stored time must reach 10 minutes. The timestamp is
                    // written before alerting, so the window starts even if posting fails.
                    if (now - p.getLong("last_overheat_alert", 0L) >= ALERT_THROTTLE_MS) {
                            p.edit().putLong("last_overheat_alert", now).apply()
                            alertOverheat(ctx, temp)
                        }
            } else if (coldByFlag || coldByTemp) {
                // ПЕРЕОХЛАЖДЕНИЕ: не чаще раза в 30 минут.
                    if (now - p.getLong("last_cold_alert", 0L) >= COLD_THROTTLE_MS) {
                            p.edit().putLong("last_cold_alert", now).apply()
                            // Receives the raw tenths; alertCold truncates them, so -25 is shown
                            // as -2°.
                            alertCold(ctx, temp)
                        }
                }
        } catch (e: Exception) {}
    }

    /** Последняя температура в десятых °C (-1, если замеров ещё не было). */
    fun lastTempTenths(ctx: Context): Int =
            try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("temp_last", -1) } catch (e: Exception) { -1 }

    /**
     * Returns the stored peak in tenths, or 0 when nothing was sampled or reading prefs fails;
     * resetMax writes the same 0.
     */
    fun maxTempTenths(ctx: Context): Int =
            try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("temp_max", 0) } catch (e: Exception) { 0 }

    /** Сброс пика (начать отслеживание с нуля). */
    fun resetMax(ctx: Context) {
        try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("temp_max", 0).apply() } catch (e: Exception) {}
    }

    /** DEBUG: симулировать предупреждение о холоде/перегреве. */
    fun simulate(ctx: Context, kind: String?) {
        try {
            // Any kind other than "cold", including null, takes the overheat path. Both paths call
            // the alert functions directly and skip the throttle and streak, so each call also
            // sends the family SMS when a phone is set.
            when (kind) {
                "cold" -> alertCold(ctx, 30)   // имитация падения до 3.0°C
                else -> alertOverheat(ctx, 530) // имитация перегрева до 53.0°C
            }
        } catch (e: Exception) {}
    }

    // === ПЕРЕГРЕВ ===
    private fun alertOverheat(ctx: Context, tenths: Int) {
        // Notification, SMS and report each run in their own try block, so a failure in one does
        // not stop the others.
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from API 26; the channel is built and registered
            // before every notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val ch = NotificationChannels.createOverheatChannel()
                    NotificationChannels.setBatteryWarningDescription(ch)
                    NotificationChannels.applyChannelSettings(ch)
                    nm.createNotificationChannel(ch)
                }
            // Any language other than "ru", or a failure reading it, selects the Hebrew text.
            val isRu = try { InactivityMonitor.getLanguage(ctx) == "ru" } catch (e: Exception) { false }
            // Integer division truncates toward zero: 487 tenths shows as 48°.
            val deg = tenths / 10
            val title = if (isRu) "Опасный перегрев телефона!" else "הטלפון מתחמם בצורה מסוכנת!"
            val text = if (isRu)
                    "Немедленно отключите зарядку и положите телефон в прохладное проветриваемое место. " +
                    "Возможен опасный нагрев батареи (" + deg + "°)."
                else
                    "נתק את המטען מיד והנח את הטלפון במקום קריר ומאוורר. ייתכן חום סוללה מסוכן (" + deg + "°). " +
                    "אם ההתחממות נמשכת, פנה לעזרה."
            // The same PendingIntent opens the launcher on tap and serves as the full-screen
            // intent; FLAG_UPDATE_CURRENT refreshes an existing one under this request code.
            val open = PendingIntent.getActivity(ctx, NOTIF_ID,
                    Intent(ctx, LauncherActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_argos)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .setAutoCancel(true)
                .build()
            // Reposting under NOTIF_ID replaces an earlier overheat notification that is still
            // shown.
            nm.notify(NOTIF_ID, n)
        } catch (e: Exception) {}
        // SMS семье об опасном перегреве, если номер задан. Троттлинг выше.
        try {
            // The SMS carries whole degrees, so 530 tenths becomes "53°"; a blank family phone
            // skips it.
            if (!InactivityMonitor.getFamilyPhone(ctx).isBlank()) {
                    WellnessSmsSender.sendFamilyAlert(ctx, WellnessSmsSender.AlertKind.OVERHEAT,
                            (tenths / 10).toString() + "°")
                }
        } catch (e: Exception) {}

        // Отчёт о перегреве в ThreatReporter.
        try { ThreatReporter.reportOverheat(ctx, tenths / 10) } catch (e: Exception) {}
    }

    // === ПЕРЕОХЛАЖДЕНИЕ ===
    private fun alertCold(ctx: Context, tenths: Int) {
        // Mirrors alertOverheat with cold texts and its own channel setup, but sends no
        // ThreatReporter report.
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val ch = NotificationChannels.createColdChannel()
                    NotificationChannels.setColdWarningDescription(ch)
                    NotificationChannels.applyChannelSettings(ch)
                    nm.createNotificationChannel(ch)
                }
            val isRu = try { InactivityMonitor.getLanguage(ctx) == "ru" } catch (e: Exception) { false }
            val deg = tenths / 10
            val title = if (isRu) "Очень холодно вокруг телефона" else "קר מאוד סביב הטלפון"
            val text = if (isRu)
                    "Среда вокруг телефона очень холодная (" + deg + "°). Убедитесь, что вам тепло, есть риск переохлаждения."
                else
                    "הסביבה סביב הטלפון קרה מאוד (" + deg + "°). ודא שאתה לבוש חם ובמקום מחומם, יש סיכון להיפותרמיה בקור ממושך."
            val open = PendingIntent.getActivity(ctx, NOTIF_ID + 1,
                    Intent(ctx, LauncherActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notifId = NOTIF_ID + 1
            val n = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_argos)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .setAutoCancel(true)
                .build()
            nm.notify(notifId, n)
        } catch (e: Exception) {}
        // SMS семье о возможном переохлаждении, если номер задан. Троттлинг по 30 минут выше.
        try {
            // A blank family phone skips the SMS; the notification above is posted regardless.
            if (!InactivityMonitor.getFamilyPhone(ctx).isBlank()) {
                    WellnessSmsSender.sendFamilyAlert(ctx, WellnessSmsSender.AlertKind.COLD,
                            (tenths / 10).toString() + "°")
                }
        } catch (e: Exception) {}
    }
}
