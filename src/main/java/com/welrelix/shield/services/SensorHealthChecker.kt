package com.welrelix.shield.services

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * Checks each permission, sensor and service the protection depends on, and reports
 * the overall health as green / amber / red.
 */
object SensorHealthChecker {

    const val GREEN = 0
    const val AMBER = 1
    const val RED = 2

    /**
     * What the user can do to fix a failing item.
     */
    enum class Fix {
        NONE,           // nothing to do
        PERM_SMS,       // SEND_SMS permission
        PERM_NOTIF,     // notification permission
        PERM_LOCATION,  // location permission
        OVERLAY,        // draw-over-other-apps permission
        BATTERY,        // battery optimization exemption
        LISTENER,       // notification listener access
        FAMILY_PHONE,   // family phone number
        FULLSCREEN      // full-screen intent permission (Android 14+)
    }

    data class Item(
        val title: String,
        val detail: String,
        val ok: Boolean,
        val critical: Boolean,   // a failing critical item makes the whole chain RED
        val fix: Fix
    )

    // True if this app is listed among the enabled notification listeners.
    private fun isListenerEnabled(ctx: Context): Boolean = try {
        val flat = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners")
        /**
         * This is a plain substring match against the enabled-listeners setting, so any enabled
         * entry containing this package name counts. A missing setting counts as disabled.
         */
        flat != null && flat.contains(ctx.packageName)
    } catch (_: Exception) { false }

    private fun hasPerm(ctx: Context, perm: String): Boolean =
        try { ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED } catch (_: Exception) { false }

    private fun isServiceRunning(ctx: Context, serviceName: String): Boolean = try {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getRunningServices is deprecated, and the result depends on what the platform still
        // returns to this caller. Any exception counts as not running, so this item fails rather
        // than throwing.
        @Suppress("DEPRECATION")
        am.getRunningServices(Integer.MAX_VALUE).any { it.service.className == serviceName }
    } catch (_: Exception) { false }

    /** Full diagnostic list, in display order. */
    fun check(ctx: Context): List<Item> {
        val items = mutableListOf<Item>()
        // A failed read counts as monitoring off. That makes the family phone, SMS and
        // notification items non-critical rather than throwing out of the whole check.
        val enabled = try { InactivityMonitor.isEnabled(ctx) } catch (_: Exception) { false }
        // A blank number counts as missing, the same as an empty one.
        val hasFamilyPhone = try { InactivityMonitor.getFamilyPhone(ctx).isNotBlank() } catch (_: Exception) { false }

        // 1. Family phone
        items += Item(
            title = "מספר משפחה להתראות",
            detail = if (hasFamilyPhone) "מוגדר ומוכן" else "חסר. בלי מספר משפחה, התראת חירום לא תישלח לאף אחד",
            ok = hasFamilyPhone,
            critical = enabled,        // only critical while inactivity monitoring is on
            fix = if (hasFamilyPhone) Fix.NONE else Fix.FAMILY_PHONE
        )

        // 2. SMS permission
        val smsOk = hasPerm(ctx, android.Manifest.permission.SEND_SMS)
        items += Item(
            title = "שליחת הודעת חירום למשפחה",
            detail = if (smsOk) "מאושר"
                     else "חסרה הרשאה לשליחת SMS. ARGOS לא יוכל להזעיק את המשפחה",
            ok = smsOk,
            critical = enabled,
            fix = if (smsOk) Fix.NONE else Fix.PERM_SMS
        )

        // 3. SIM-change sentry (always reported ok; the detail only shows whether it is enabled)
        val theftEnabled = try { DeviceTheftMonitor.isEnabled(ctx) } catch (_: Exception) { false }
        // This item is always ok and never critical, so it can never move the overall level. It
        // only reports whether the sentry is switched on.
        items += Item(
            title = "זיהוי החלפת כרטיס SIM",
            detail = if (theftEnabled) "פעיל, עוקב אחרי החלפת SIM בגניבה"
                     else "כבוי (הגנת מכשיר מושבתת)",
            ok = true,
            critical = false,
            fix = Fix.NONE
        )

        // 4. Notification listener
        val listOk = isListenerEnabled(ctx)
        items += Item(
            title = "זיהוי הונאות בהודעות",
            detail = if (listOk) "פעיל, סורק הודעות מכל האפליקציות"
                     else "כבוי. בלי גישה להתראות, זיהוי ההונאות לא עובד",
            ok = listOk,
            critical = enabled || true,  // always critical
            fix = if (!listOk) Fix.LISTENER else Fix.NONE
        )

        // 5. Overlay permission
        val overlayAllowed = try { Settings.canDrawOverlays(ctx) } catch (_: Exception) { false }
        items += Item(
            title = "הצגת אזעקה מעל כל מסך",
            detail = if (overlayAllowed) "מאושר" else "חסר. אזעקת הונאה לא תוכל לקפוץ מעל אפליקציות אחרות",
            ok = overlayAllowed,
            critical = true,
            fix = if (overlayAllowed) Fix.NONE else Fix.OVERLAY
        )

        // 6. Full-screen intent permission (Android 14+). Without it, alarms on a
        //    locked screen only appear as a quiet notification.
        val fullScreenAllowed = try {
            // Android 14 is the first level with a full-screen intent gate, so older devices count
            // as allowed, and a thrown check counts as not allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.canUseFullScreenIntent()
            } else true   // pre-14 has no such gate
        } catch (_: Exception) { false }
        items += Item(
            title = "התראת חירום במסך מלא",
            detail = if (fullScreenAllowed) "מאושר"
                     else "חסר. בנפילה או הונאה כשהמסך נעול תופיע רק התראה שקטה — קל לפספס",
            ok = fullScreenAllowed,
            critical = false,
            fix = if (fullScreenAllowed) Fix.NONE else Fix.FULLSCREEN
        )

        // 7. POST_NOTIFICATIONS on API 33+ — without it the user sees nothing
        val notifOk = if (Build.VERSION.SDK_INT >= 33) hasPerm(ctx, android.Manifest.permission.POST_NOTIFICATIONS) else true
        items += Item(
            title = "התראות מ-ARGOS",
            detail = if (notifOk) "מאושר" else "חסר. לא נוכל להציג לך בדיקת שלום או סטטוס הגנה",
            ok = notifOk,
            critical = enabled,
            fix = if (notifOk) Fix.NONE else Fix.PERM_NOTIF
        )

        // 8. Battery optimization exemption
        val batteryOk = try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(ctx.packageName)
        } catch (_: Exception) { false }
        // This item is never critical. A missing exemption can raise the level to AMBER at most.
        items += Item(
            title = "פעולה רציפה ברקע",
            detail = if (batteryOk) "ARGOS מוגן מכיבוי אוטומטי"
                     else "מומלץ. בלי זה המערכת עלולה לעצור את ההגנה כדי לחסוך סוללה",
            ok = batteryOk,
            critical = false,
            fix = if (batteryOk) Fix.NONE else Fix.BATTERY
        )

        // 9. Significant-motion sensor for the wellness check
        val hasSignificantMotion = try {
            val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sm.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) != null
        } catch (_: Exception) { false }
        // Missing hardware cannot be granted, so the sensor items offer Fix.NONE and stay
        // non-critical.
        items += Item(
            title = "חיישן תנועה לבדיקת שלום",
            detail = if (hasSignificantMotion) "קיים במכשיר" else "לא נמצא במכשיר. בדיקת השלום תסתמך על מגע במסך בלבד",
            ok = hasSignificantMotion,
            critical = false,
            fix = Fix.NONE
        )

        // 10. Accelerometer for fall detection
        val hasAccelerometer = try {
            val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
        } catch (_: Exception) { false }
        items += Item(
            title = "חיישן תאוצה לזיהוי נפילה",
            detail = if (hasAccelerometer) "קיים במכשיר" else "לא נמצא במכשיר. זיהוי הנפילה לא יהיה זמין",
            ok = hasAccelerometer,
            critical = false,
            fix = Fix.NONE
        )
        
        // 11. Monitor service
        val serviceOk = isServiceRunning(ctx, ArgosMonitorService::class.java.name)
        // A service that is not detected only yields AMBER. There is no fix action because the
        // detail says it restarts on the next app launch.
        items += Item(
            title = "שירות ההגנה פעיל",
            detail = if (serviceOk) "רץ ברקע ושומר" else "לא זוהה כפעיל. ייפתח מחדש בכניסה הבאה לאפליקציה",
            ok = serviceOk,
            critical = false,
            fix = Fix.NONE
        )

        // The list order is the display order. Each item carries its own ok and critical flags, so
        // overall() does not depend on the order.
        return items
    }

    /**
     * A single line describing a feature, whether this device has the sensors it
     * needs, and a Hebrew note on the impact.
     */
    data class Capability(val feature: String, val supported: Boolean, val note: String)

    /** Hardware capability matrix for this device. */
    fun deviceCapabilities(ctx: Context): List<Capability> {
        /**
         * A missing or non-SensorManager service gives null, and then every has() below returns
         * false instead of throwing.
         */
        val sm = try { ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager } catch (_: Exception) { null }
        fun has(t: Int) = try { sm?.getDefaultSensor(t) != null } catch (_: Exception) { false }

        val accel = has(Sensor.TYPE_ACCELEROMETER)
        val prox = has(Sensor.TYPE_PROXIMITY)
        val light = has(Sensor.TYPE_LIGHT)
        val gyro = has(Sensor.TYPE_GYROSCOPE)
        val pressure = has(Sensor.TYPE_PRESSURE)

        val list = mutableListOf<Capability>()
        /**
         * The first two capabilities are listed as supported on every device, because they do not
         * depend on any sensor.
         */
        list += Capability(
            feature = "זיהוי הונאות והודעות",
            supported = true,
            note = "נתמך בכל מכשיר (ללא תלות בחיישנים)"
        )
        list += Capability(
            feature = "חירום ומיקום (נשימה אחרונה)",
            supported = true,
            note = "נתמך בכל מכשיר"
        )
        list += Capability(
            feature = "זיהוי נפילה",
            supported = accel,
            note = if (accel) "נתמך" else "אין חיישן תאוצה — לא זמין"
        )

        // Better fall accuracy needs the accelerometer, a proximity or light sensor, and a gyroscope.
        val precise = accel && (prox || light) && gyro
        list += Capability(
            feature = "דיוק נפילה משופר (כיס מול רצפה)",
            supported = precise,
            note = when {
                precise                  -> "נתמך (קרבה/אור פיזיים)"
                // This branch means the accelerometer and a proximity or light sensor are present
                // but the gyroscope is not, since the precise case was already taken above.
                accel && (prox || light) -> "חלקי — ייתכן חיישן קרבה/אור וירטואלי (מצלמה), דיוק מופחת"
                else                     -> "חיישני קרבה/אור חסרים — דיוק בסיסי בלבד"
            }
        )
        list += Capability(
            feature = "זיהוי סיבוב בנפילה",
            supported = gyro,
            note = if (gyro) "נתמך" else "אין ג'ירוסקופ — לא חובה, יש שכבות גיבוי"
        )
        list += Capability(
            feature = "זיהוי נפילת-קומה (שינוי גובה)",
            supported = pressure,
            note = if (pressure) "נתמך" else "אין ברומטר — לא חובה"
        )
        return list
    }

    /** Compact summary of device capabilities, one line each. */
    fun capabilitySummaryHe(ctx: Context): String =
        try {
            // Each line has a check or cross mark, then the feature, a dash and the note. Any
            // failure returns an empty string instead of a partial summary.
            deviceCapabilities(ctx).joinToString("\n") { c ->
                (if (c.supported) "✓ " else "✗ ") + c.feature + " — " + c.note
            }
        } catch (_: Exception) { "" }

    /** Overall chain health: RED if any critical item fails, AMBER if any item fails or the check fails. */
    fun overall(ctx: Context): Int = try {
        val items = check(ctx)
        when {
            // RED is checked first, so one failing critical item outranks any number of failing
            // non-critical ones. Example: SMS missing while monitoring is on gives RED even if
            // every other item passes.
            items.any { !it.ok && it.critical } -> RED
            items.any { !it.ok }                -> AMBER
            else                                -> GREEN
        }
    } catch (_: Exception) { AMBER }
}
