/*
 * Sends wellness alerts by SMS to family numbers, with a separate throttle per alert kind and a
 * retry queue kept in the "argos_wellness" preferences. sendFamilyAlert builds a Hebrew, Russian
 * or two-language body and may append a location line. It records the throttle time, writes the
 * queue (body, kind, newline-joined phones, a PENDING status per phone index), then hands off to
 * dispatchSms. dispatchSms marks an index FAILED when its send throws, and retryPending later
 * resends only FAILED indices until the attempt or time limit clears the queue. lastSmsSummaryHe
 * reads the last_sms_* keys for display, and sendTestTo sends an untracked test message.
 */
package com.welrelix.shield.services

import android.content.Context
import android.content.Intent

/**
 * התראות SMS למשפחה (עד 3 נמענים).
 * • throttle נפרד לכל סוג התראה.
 * • retry רק לנכשלים, עד RETRY_MAX ניסיונות בתוך RETRY_WINDOW_MS.
 */
object WellnessSmsSender {

    private const val PREFS = "argos_wellness"
    private const val MAX_FAMILY = 3
    /**
     * Once retry_attempts reaches this value, retryPending clears the queue instead of sending.
     */
    private const val RETRY_MAX = 12
    /**
     * 12 × 60 × 60,000 = 43,200,000 ms (12 h); retryPending compares this against retry_ts, which
     * each retry resets to its own time.
     */
    private const val RETRY_WINDOW_MS = 12L * 60L * 60_000L

    /**
     * The enum names are stored as strings under last_sms_kind, retry_kind and last_alert_<name>,
     * and lastSmsSummaryHe maps them back to labels.
     */
    enum class AlertKind { INACTIVITY, FALL, SIM_CHANGED, BATTERY_CRITICAL, OVERHEAT, COLD, THEFT }

    /**
     * Minimum gap between two alerts of the same kind, e.g. FALL is 15 × 60 × 1000 = 900,000 ms,
     * so a second FALL ten minutes after the first is refused.
     */
    private fun throttleMs(kind: AlertKind): Long = when (kind) {
        AlertKind.FALL -> 15 * 60 * 1000L
        AlertKind.INACTIVITY -> 30 * 60 * 1000L
        AlertKind.SIM_CHANGED -> 6 * 60 * 60 * 1000L
        AlertKind.BATTERY_CRITICAL -> 12 * 60 * 60 * 1000L
        AlertKind.OVERHEAT -> 10 * 60 * 1000L
        AlertKind.COLD -> 30 * 60 * 1000L
        AlertKind.THEFT -> 10 * 60 * 1000L
    }

    /**
     * From API 31 the manager comes from getSystemService; older versions use the deprecated
     * getDefault().
     */
    @Suppress("DEPRECATION")
    private fun getSms(ctx: Context): android.telephony.SmsManager =
        if (android.os.Build.VERSION.SDK_INT >= 31) ctx.getSystemService(android.telephony.SmsManager::class.java)
        else android.telephony.SmsManager.getDefault()

    // ריכוז שליחת ה-SMS עם PendingIntent לכל חלק. requestCode יציב: 7000+(destIdx*100)+partIdx.
    private fun dispatchSms(ctx: Context, body: String, kind: String, recipients: List<Pair<Int, String>>) {
        // The outer catch swallows failures from getSms or divideMessage, and in that case no
        // status is changed, so the recipients stay PENDING.
        try {
            if (recipients.isEmpty()) return
            val sms = getSms(ctx)
            // The body is split once and the same parts list goes to every recipient.
            val parts = sms.divideMessage(body)
            // destIdx is the phone's index in the full family list, not its position in
            // recipients, so retries keep the same status key and request codes.
            for ((destIdx, num) in recipients) {
                try {
                    val pending = ArrayList<android.app.PendingIntent>()
                    // Each part gets its own request code, e.g. destIdx 1, part 2 gives 7000 + 100
                    // + 2 = 7102; with FLAG_UPDATE_CURRENT a repeated code updates the existing
                    // intent's extras.
                    for (pi in parts.indices) {
                        pending.add(
                            android.app.PendingIntent.getBroadcast(
                                ctx,
                                7000 + destIdx * 100 + pi,
                                Intent(ctx, com.welrelix.shield.receivers.SmsSentReceiver::class.java)
                                    .putExtra("kind", kind)
                                    .putExtra("pidx", destIdx),
                                android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        )
                    }
                    // Only sent intents are passed; delivery intents are null.
                    sms.sendMultipartTextMessage(num, null, parts, pending, null)
                } catch (e: Exception) {
                    // A send that throws (no SMS permission, a rejected number) counts as FAILED,
                    // so retryPending resends to this number.
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString("retry_st_$destIdx", "FAILED").putString("last_sms_status", "FAILED").apply()
                }
            }
        } catch (e: Exception) { }
    }

    /**
     * Elapsed minutes are floored and a future timestamp is clamped to 0; e.g. 90 minutes ago
     * gives mins = 90, which falls in the hours branch as 90 / 60 = 1.
     */
    private fun timeAgoHe(ts: Long): String {
        val mins = ((System.currentTimeMillis() - ts) / 60000L).toInt().coerceAtLeast(0)
        return when {
            mins < 1 -> "ממש עכשיו"
            mins < 60 -> "לפני $mins דקות"
            mins < 60 * 24 -> "לפני ${mins / 60} שעות"
            else -> "לפני ${mins / (60 * 24)} ימים"
        }
    }

    /** ניסיון שליחה חוזר — רק לנכשלים, עד RETRY_MAX ניסיונות / RETRY_WINDOW_MS. */
    @Synchronized
    fun retryPending(ctx: Context) {
        try {
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val body = sp.getString("retry_body", null) ?: return
            val rawPhones = sp.getString("retry_phones", "") ?: ""
            // Blank lines are dropped, and the remaining positions are the indices used for the
            // retry_st_ keys.
            val cleaned = rawPhones.split("\n").filter { !it.isBlank() }
            if (cleaned.isEmpty()) { clearRetry(sp); return }
            // A missing status key reads as SENT, so only indices explicitly marked FAILED are
            // resent.
            val failed = cleaned.indices.filter { sp.getString("retry_st_$it", "SENT") == "FAILED" }
            // With nothing failed the queue is left in place rather than cleared.
            if (failed.isEmpty()) return
            val startTs = sp.getLong("retry_ts", 0L)
            val attempts = sp.getInt("retry_attempts", 0)
            val now = System.currentTimeMillis()
            // E.g. attempts = 12, or more than 12 h since retry_ts, clears the queue without
            // sending.
            if (attempts >= RETRY_MAX || now - startTs > RETRY_WINDOW_MS) { clearRetry(sp); return }
            val kind = sp.getString("retry_kind", AlertKind.INACTIVITY.name) ?: AlertKind.INACTIVITY.name
            // The attempt count and PENDING statuses are saved before dispatching, so a send that
            // throws during dispatch sets FAILED again and the next call sees it.
            sp.edit().putInt("retry_attempts", attempts + 1).putLong("retry_ts", now).apply {
                for (i in failed) putString("retry_st_$i", "PENDING")
                apply()
            }
            // Failed indices are paired with their numbers so dispatchSms writes statuses back to
            // the same keys.
            dispatchSms(ctx, body, kind, failed.map { it to cleaned[it] })
        } catch (e: Exception) { }
    }

    @Suppress("DEPRECATION")
    @Synchronized
    fun sendFamilyAlert(ctx: Context, kind: AlertKind = AlertKind.INACTIVITY, detail: String? = null): Boolean {
        var allQueued = false
        try {
            val familyPhones = InactivityMonitor.getFamilyPhones(ctx)
            if (familyPhones.isEmpty()) return false
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val ageKey = "last_alert_${kind.name}"
            val lastAt = sp.getLong(ageKey, 0L)
            // lastAt defaults to 0, so the first alert of a kind always passes; the new timestamp
            // is stored before sending, so even an alert whose sends fail blocks that kind for the
            // throttle period.
            if (now - lastAt < throttleMs(kind)) return false

            // A failing nickname lookup falls back to "ARGOS", and a failing language lookup falls
            // back to "both".
            val nickname = try { DevicePreferences.getNickname(ctx) } catch (_: Exception) { "ARGOS" }
            val lang = try { InactivityMonitor.getLanguage(ctx) } catch (_: Exception) { "both" }
            // detail מוצמד בסוגריים, או ריק כשאין.
            val d = if (detail.isNullOrBlank()) "" else " ($detail)"
            val heRaw: String
            val ruRaw: String
            when (kind) {
                AlertKind.FALL -> {
                    heRaw = "ARGOS: זוהתה נפילה אפשרית אצל ${nickname} ואין מענה. אנא צרו קשר בדחיפות."
                    ruRaw = "ARGOS: возможное падение у $nickname, нет ответа. Пожалуйста, срочно свяжитесь."
                }
                AlertKind.THEFT -> {
                    heRaw = "ARGOS: ייתכן שהמכשיר של $nickname נחטף, זוהתה תפיסה פתאומית וריצה מהירה$d. בדקו מיד, התקשרו, ושקלו לאתר את המכשיר."
                    ruRaw = "ARGOS: возможно, телефон $nickname выхватили, обнаружен резкий захват и быстрый бег$d. Срочно проверьте и позвоните."
                }
                AlertKind.OVERHEAT -> {
                    heRaw = "ARGOS: המכשיר של $nickname מתחמם בצורה מסוכנת$d. ייתכן חום סוללה מסוכן וסיכון לשריפה. ודאו שהמטען נותק והמכשיר הורחק למקום קריר."
                    ruRaw = "ARGOS: телефон $nickname опасно перегревается$d, есть риск возгорания батареи. Проверьте, что зарядка отключена и телефон в прохладном месте."
                }
                AlertKind.COLD -> {
                    heRaw = "ARGOS: הסביבה סביב $nickname קרה מאוד$d. ודאו שהוא לבוש חם ונמצא במקום מחומם. יש סיכון להיפותרמיה בקור ממושך."
                    ruRaw = "ARGOS: вокруг $nickname очень холодно$d. Убедитесь, что он тепло одет и в тёплом месте. Риск переохлаждения."
                }
                AlertKind.SIM_CHANGED -> {
                    heRaw = "ARGOS: כרטיס ה-SIM במכשיר של $nickname הוחלף$d. ייתכן שהמכשיר אבד או נגנב. אנא בדקו."
                    ruRaw = "ARGOS: SIM-карта в телефоне $nickname заменена$d. Возможно, телефон потерян или украден. Проверьте."
                }
                AlertKind.BATTERY_CRITICAL -> {
                    heRaw = "ARGOS: הסוללה במכשיר של $nickname כמעט ריקה$d והוא עלול להיכבות. ייתכן שלא תוכלו להשיגו."
                    ruRaw = "ARGOS: батарея телефона $nickname почти разряжена$d, он может выключиться. Возможно, связаться не удастся."
                }
                else -> {
                    heRaw = "ARGOS: לא זוהתה פעילות אצל $nickname זמן רב, ולא היה מענה לבדיקת שלום. אנא צרו קשר בדחיפות."
                    ruRaw = "ARGOS: нет активности у $nickname долгое время и нет ответа на проверку. Пожалуйста, срочно свяжитесь."
                }
            }
            // "he" or "ru" selects one language; any other value sends both, separated by a
            // newline.
            val body = when (lang) {
                "he" -> heRaw
                "ru" -> ruRaw
                else -> "$heRaw\n$ruRaw"
            }

            // מיקום מהיר מצורף רק לסוגי ההתראה הבאים.
            val loc = if (kind == AlertKind.FALL || kind == AlertKind.INACTIVITY ||
                kind == AlertKind.THEFT || kind == AlertKind.SIM_CHANGED ||
                kind == AlertKind.BATTERY_CRITICAL
            ) {
                // Only these five kinds try to attach a location; OVERHEAT and COLD never do, and
                // a lookup that throws adds no line.
                try { com.welrelix.shield.services.EmergencyLocator.quickLocationHe(ctx) } catch (_: Exception) { null }
            } else null
            // A blank location string is treated the same as none.
            val gpsLine = loc?.takeIf { it.isNotBlank() }
            val fullBody = if (gpsLine != null) "$body\n$gpsLine" else body

            // מסמנים throttle + סטטוס + תור retry.
            sp.edit()
                .putLong(ageKey, now)
                .putLong("last_sms_attempt_ms", now)
                .putString("last_sms_kind", kind.name)
                .putString("last_sms_status", "PENDING")
                .putString("retry_body", fullBody)
                .putString("retry_kind", kind.name)
                .putString("retry_phones", familyPhones.joinToString("\n"))
                .putLong("retry_ts", now)
                .putInt("retry_attempts", 0)
                .apply {
                    // All MAX_FAMILY status keys from an earlier alert are removed before the new
                    // statuses are written.
                    for (i in 0 until MAX_FAMILY) remove("retry_st_$i")
                    // Every current phone starts PENDING.
                    for (i in familyPhones.indices) putString("retry_st_$i", "PENDING")
                    apply()
                }

            // Indices follow familyPhones, matching the order joined into retry_phones.
            dispatchSms(ctx, fullBody, kind.name, familyPhones.mapIndexed { i, ph -> i to ph })
            // dispatchSms marks a number whose send throws FAILED for the retry, so true means the
            // alert was queued. It does not mean any were sent.
            allQueued = true
            // Reporting runs after dispatch, and its failure does not change the return value.
            try { ThreatReporter.reportAlert(ctx, kind.name, detail) } catch (_: Exception) { }
        } catch (e: Exception) { allQueued = false }
        // Returns false when there are no phones, when the kind is throttled, or when an exception
        // escapes the main block.
        return allQueued
    }

    /**
     * Clears only the retry_* keys; the last_sms_* and last_alert_* keys remain, so the summary
     * and throttle are unaffected.
     */
    private fun clearRetry(sp: android.content.SharedPreferences) {
        try {
            sp.edit().remove("retry_body").remove("retry_kind").remove("retry_phones")
                .remove("retry_ts").remove("retry_attempts").apply {
                    for (i in 0 until MAX_FAMILY) remove("retry_st_$i")
                    apply()
                }
        } catch (_: Exception) { }
    }

    /**
     * Reads the status, kind and latest timestamp of the last alert and returns one Hebrew status
     * line.
     */
    fun lastSmsSummaryHe(ctx: Context): String {
        return try {
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val kind = sp.getString("last_sms_kind", "") ?: ""
            if (kind.isBlank()) return "טרם נשלחה התראה"
            val status = sp.getString("last_sms_status", "") ?: ""
            // Uses whichever of last_sms_result_ms and last_sms_attempt_ms is later; this object
            // itself writes only the attempt time.
            val ts = maxOf(
                sp.getLong("last_sms_result_ms", 0L),
                sp.getLong("last_sms_attempt_ms", 0L)
            )
            // Any status other than SENT or FAILED, including PENDING, is shown as still sending.
            val statusHe = when (status) { "SENT" -> "נשלחה"; "FAILED" -> "נכשלה"; else -> "בשליחה" }
            // An unrecognised kind string is labelled the same as inactivity.
            val kindHe = when (kind) {
                "FALL" -> "נפילה"
                "INACTIVITY" -> "חוסר פעילות"
                "SIM_CHANGED" -> "החלפת SIM"
                "BATTERY_CRITICAL" -> "סוללה"
                "OVERHEAT" -> "חום מסוכן"
                "COLD" -> "קור מסוכן"
                "THEFT" -> "חטיפה"
                else -> "חוסר פעילות"
            }
            // With neither timestamp set, the time part is left out.
            val tAgo = if (ts > 0L) ", ${timeAgoHe(ts)}" else ""
            "$statusHe ($kindHe)$tAgo"
        } catch (_: Exception) { "לא ידוע" }
    }

    @Suppress("DEPRECATION")
    fun sendTestTo(ctx: Context, rawNumber: String): Boolean {
        var sentOk = false
        try {
            val clean = InactivityMonitor.normalizePhone(rawNumber)
            // A number that normalizes to blank is rejected before any text is built.
            if (clean.isBlank()) return false
            val nickname = try { DevicePreferences.getNickname(ctx) } catch (_: Exception) { "ARGOS" }
            val lang = try { InactivityMonitor.getLanguage(ctx) } catch (_: Exception) { "both" }
            val heTest = "ARGOS: זוהי הודעת בדיקה מ-$nickname. אם קיבלת אותה, ההתראות מוגדרות נכון ותקבל/י התראה אמיתית בחירום."
            val ruTest = "ARGOS: это тестовое сообщение от $nickname. Если вы его получили, оповещения настроены правильно."
            val body = when (lang) {
                "he" -> heTest
                "ru" -> ruTest
                else -> "$heTest\n$ruTest"
            }
            // The test skips the throttle, writes nothing to preferences and never touches the
            // retry queue.
            val sms = getSms(ctx)
            val parts = sms.divideMessage(body)
            // SMS טסט — ללא מעקב סטטוס שליחה.
            sms.sendMultipartTextMessage(clean, null, parts, null, null)
            // true only means the send call returned without throwing.
            sentOk = true
        } catch (_: Exception) { sentOk = false }
        return sentOk
    }
}
