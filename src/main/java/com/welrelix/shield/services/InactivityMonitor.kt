package com.welrelix.shield.services

import android.content.Context

/**
 * Монитор бездействия: считает время с последнего взаимодействия пользователя относительно
 * допуска текущего слота суток и решает, показать запрос «ты тут?» или перейти к SMS.
 * Состояние хранится в SharedPreferences.
 */
object InactivityMonitor {

    enum class Action { NONE, SHOW_PROMPT, SEND_SMS }

    /** Слот суток по часу (см. [currentPhase]). */
    enum class Phase { NIGHT, WAKE, DAY, NAP, EVENING }

    /** Текущий режим: обычный, пользователь в отъезде или подавление после сирены. */
    enum class Mode { NORMAL, AWAY, SHELTER }

    private const val PREFS = "argos_wellness"
    private const val KEY_ENABLED = "wellness_enabled"
    private const val KEY_LAST_INTERACTION = "last_interaction_ms"
    private const val KEY_PENDING_PROMPT_AT = "pending_prompt_ms"
    private const val KEY_DAY_WINDOW_HOURS = "window_hours"
    private const val KEY_GRACE_MINUTES = "grace_minutes"
    private const val KEY_FAMILY_PHONE = "family_phone"
    private const val KEY_FAMILY_NAMES = "family_names"      // имена в виде phone=name\nphone=name
    private const val KEY_LANGUAGE = "ui_language"
    private const val KEY_AWAY_UNTIL = "away_until_ms"       // до какого момента пользователь в отъезде
    private const val KEY_FALL_ENABLED = "fall_enabled"      // детектор падения включён
    private const val KEY_LAST_SIREN_MS = "last_siren_ms"    // момент последней сирены
    private const val KEY_FALL_GRACE = "fall_grace_sec"
    private const val KEY_CLOUD_AI = "cloud_ai_consent"      // согласие на облачный ИИ
    private const val KEY_DAY_MARKER = "day_marker"          // день, за который учтено первое взаимодействие
    private const val KEY_FIRST_TODAY_MIN = "first_today_minute" // минута от полуночи первого взаимодействия за день
    private const val KEY_WAKE_AVG_MIN = "wake_avg_minute"   // скользящее среднее минуты подъёма
    private const val KEY_WAKE_SAMPLES = "wake_samples"
    private const val KEY_OBSERVE_SHABBAT = "observe_shabbat"

    /** Окно после сирены (90 мин), в котором запрос «ты тут?» подавляется. */
    private const val SHELTER_SUPPRESS_MS = 90L * 60_000

    private const val DEFAULT_WAKE_MIN = 480
    private const val WAKE_MARGIN_MIN = 180          // запас после ожидаемого подъёма (3 ч)

    private const val DEFAULT_DAY_WINDOW_HOURS = 6
    private const val DEFAULT_GRACE_MINUTES = 10
    /** Максимум номеров семьи. */
    const val MAX_FAMILY_PHONES = 3

    /**
     * When reading fails, monitoring is reported as enabled, so an error does not turn the check
     * off.
     */
    fun isEnabled(ctx: Context): Boolean = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)
    } catch (e: Exception) {
        true
    }

    fun setEnabled(ctx: Context, v: Boolean) { try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, v).apply()
    } catch (e: Exception) { } }

    fun getLastInteraction(ctx: Context): Long = try {
        // A missing timestamp reads as "now", so a fresh install does not prompt at once.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_INTERACTION, System.currentTimeMillis())
    } catch (e: Exception) {
        System.currentTimeMillis()
    }

    /** Явный сигнал «я в порядке» — сбрасывает таймер И закрывает ожидавший отклика запрос. */
    fun recordInteraction(ctx: Context) { try {
        val now = System.currentTimeMillis()
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Removing the pending prompt in the same edit as the new timestamp prevents a reader from
        // seeing the fresh interaction together with a stale prompt that would send SMS.
        val ed = p.edit().putLong(KEY_LAST_INTERACTION, now).remove(KEY_PENDING_PROMPT_AT)
        // Первое взаимодействие за день — наблюдение времени подъёма.
        val today = dayMarker(now)
        // This compares against the stored marker and not the last interaction, so only the first
        // call of each local day updates the wake-up estimate.
        if (p.getString(KEY_DAY_MARKER, "") != today) {
            val minute = minuteOfDay(now)
            ed.putString(KEY_DAY_MARKER, today).putInt(KEY_FIRST_TODAY_MIN, minute)
            learnWake(p, ed, minute)
        }
        ed.apply()
    } catch (e: Exception) { } }

    fun getWindowHours(ctx: Context): Int = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_DAY_WINDOW_HOURS, DEFAULT_DAY_WINDOW_HOURS).coerceIn(1, 24)
    } catch (e: Exception) {
        DEFAULT_DAY_WINDOW_HOURS
    }

    fun setWindowHours(ctx: Context, h: Int) { try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_DAY_WINDOW_HOURS, h.coerceIn(1, 24)).apply()
    } catch (e: Exception) { } }

    fun getGraceMinutes(ctx: Context): Int = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_GRACE_MINUTES, DEFAULT_GRACE_MINUTES).coerceIn(1, 60)
    } catch (e: Exception) {
        DEFAULT_GRACE_MINUTES
    }

    /**
     * Номера семьи: хранятся списком через запятую (читаются также ';' и перевод строки);
     * [getFamilyPhone] отдаёт первый.
     */
    fun getFamilyPhones(ctx: Context): List<String> = try {
        // Splitting on ',', ';' and newline also reads values saved by setFamilyPhone, which
        // stores a single number without splitting.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_FAMILY_PHONE, "")
            .orEmpty().split(',', ';', '\n').map { it.trim() }.filter { it.isNotBlank() }
            .distinct().take(MAX_FAMILY_PHONES)
    } catch (e: Exception) {
        emptyList()
    }

    fun getFamilyPhone(ctx: Context): String = getFamilyPhones(ctx).firstOrNull().orEmpty()

    fun setFamilyPhones(ctx: Context, phones: List<String>) { try {
        val joined = phones.map { normalizePhone(it) }.filter { it.isNotBlank() }.distinct()
            .take(MAX_FAMILY_PHONES).joinToString(",")
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_FAMILY_PHONE, joined).apply()
    } catch (e: Exception) { } }

    fun setFamilyPhone(ctx: Context, phone: String) { try {
        // An invalid number normalizes to "", which clears every stored family phone.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_FAMILY_PHONE, normalizePhone(phone)).apply()
    } catch (e: Exception) { } }

    /** Контакт семьи: номер + имя как указал пользователь. */
    data class FamilyContact(val name: String, val number: String)

    fun getFamilyContacts(ctx: Context): List<FamilyContact> = try {
        val names = nameOverlay(ctx)
        getFamilyPhones(ctx).map { FamilyContact(names[it].orEmpty(), it) }
    } catch (e: Exception) {
        emptyList()
    }

    fun setFamilyContacts(ctx: Context, contacts: List<FamilyContact>) { try {
        // '=' and newline are replaced because they are the separators of the name field, and
        // either one would break parsing in nameOverlay.
        val clean = contacts.map { it.copy(
            name = it.name.trim().replace('=', ' ').replace('\n', ' '),
            number = normalizePhone(it.number)) }
            .filter { it.number.isNotEmpty() }.distinctBy { it.number }.take(MAX_FAMILY_PHONES)
        prefs(ctx).edit()
            .putString(KEY_FAMILY_PHONE, clean.joinToString(",") { it.number })
            .putString(KEY_FAMILY_NAMES, clean.filter { it.name.isNotBlank() }
                .joinToString("\n") { "${it.number}=${it.name}" })
            .apply()
    } catch (e: Exception) { } }

    /**
     * Нормализация номера: оставляет только цифры и ведущий '+', если он был.
     * Пустой ввод или число цифр вне 7..15 → "".
     */
    fun normalizePhone(raw: String): String = try {
        val t = raw.trim()
        if (t.isBlank()) "" else {
            val plus = t.startsWith("+")
            val digits = t.filter { it.isDigit() }
            // Digit count is checked after stripping separators, so "+1 (555) 123-4567" becomes
            // "+15551234567". A '+' that is not at the start is dropped.
            if (digits.length in 7..15) (if (plus) "+" else "") + digits else ""
        }
    } catch (e: Exception) { "" }

    fun getLanguage(ctx: Context): String = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, "he") ?: "he"
    } catch (e: Exception) {
        "he"
    }

    fun setLanguage(ctx: Context, lang: String) { try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, lang).apply()
        // Для he/ru язык дублируется в общие настройки приложения.
        if (lang == "he" || lang == "ru")
            // Only "he" and "ru" are copied to the app-wide setting, and other codes stay local to
            // this store.
            ctx.getSharedPreferences("argos_app", Context.MODE_PRIVATE).edit().putString("lang", lang).apply()
    } catch (e: Exception) { } }

    /** Согласие на описание кадра облачным ИИ; по умолчанию включено. */
    fun isCloudAiConsent(ctx: Context): Boolean = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CLOUD_AI, true)
    } catch (e: Exception) { true }

    fun setCloudAiConsent(ctx: Context, on: Boolean) { try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_CLOUD_AI, on).apply()
    } catch (e: Exception) { } }

    fun isObserveShabbat(ctx: Context): Boolean = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_OBSERVE_SHABBAT, true)
    } catch (e: Exception) { true }

    fun setObserveShabbat(ctx: Context, on: Boolean) { try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_OBSERVE_SHABBAT, on).apply()
    } catch (e: Exception) { } }

    /**
     * Пользователь в отъезде до [untilMs]: до этого момента запросы не показываются;
     * ожидающий запрос сбрасывается.
     */
    fun setAwayUntil(ctx: Context, untilMs: Long) { try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_AWAY_UNTIL, untilMs).remove(KEY_PENDING_PROMPT_AT).apply()
    } catch (e: Exception) { } }

    /** Текущий режим: отъезд важнее подавления после сирены. */
    fun currentMode(ctx: Context, nowMs: Long = System.currentTimeMillis()): Mode = try {
        when {
            // Away is checked first, so it is reported even while a siren suppression window is
            // also active.
            isAway(ctx, nowMs) -> Mode.AWAY
            isShelterSuppression(ctx, nowMs) -> Mode.SHELTER
            else -> Mode.NORMAL
        }
    } catch (e: Exception) {
        Mode.NORMAL
    }

    fun clearAway(ctx: Context) { try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_AWAY_UNTIL).apply()
    } catch (e: Exception) { } }

    fun isAway(ctx: Context, nowMs: Long = System.currentTimeMillis()): Boolean = try {
        // An unset value of 0 is always in the past, so away mode is off until setAwayUntil is
        // called.
        nowMs < ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_AWAY_UNTIL, 0L)
    } catch (e: Exception) {
        false
    }

    /** Детектор падения; по умолчанию включён. */
    fun isFallEnabled(ctx: Context): Boolean = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_FALL_ENABLED, true)
    } catch (e: Exception) {
        true
    }

    fun setFallEnabled(ctx: Context, v: Boolean) { try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_FALL_ENABLED, v).apply()
    } catch (e: Exception) { } }

    /** Грейс-период детектора падения в секундах (10..90, по умолчанию 30). */
    fun getFallGraceSeconds(ctx: Context): Int = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_FALL_GRACE, 30).coerceIn(10, 90)
    } catch (e: Exception) {
        30
    }

    fun setFallGraceSeconds(ctx: Context, sec: Int) { try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_FALL_GRACE, sec.coerceIn(10, 90)).apply()
    } catch (e: Exception) { } }

    /** Зафиксировать момент сирены и сбросить ожидающий запрос. */
    fun recordSiren(ctx: Context, nowMs: Long = System.currentTimeMillis()) { try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_SIREN_MS, nowMs).remove(KEY_PENDING_PROMPT_AT).apply()
    } catch (e: Exception) { } }

    /** В течение [SHELTER_SUPPRESS_MS] после сирены запросы подавляются. */
    fun isShelterSuppression(ctx: Context, nowMs: Long = System.currentTimeMillis()): Boolean = try {
        val sirenAt = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_SIREN_MS, 0L)
        // The default of 0 means no siren was ever recorded. Without the sirenAt > 0 check, a
        // clock near the epoch would count as shelter time.
        sirenAt > 0 && nowMs - sirenAt < SHELTER_SUPPRESS_MS
    } catch (e: Exception) {
        false
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Локальный день-маркер «ГГГГММДД». */
    private fun dayMarker(ms: Long): String = try {
        java.util.Calendar.getInstance().apply { timeInMillis = ms }
            .let { "%04d%02d%02d".format(it.get(java.util.Calendar.YEAR),
                it.get(java.util.Calendar.MONTH) + 1, it.get(java.util.Calendar.DAY_OF_MONTH)) }
    } catch (e: Exception) { "" }

    private fun minuteOfDay(ms: Long): Int = try {
        java.util.Calendar.getInstance().apply { timeInMillis = ms }
            .let { it.get(java.util.Calendar.HOUR_OF_DAY) * 60 + it.get(java.util.Calendar.MINUTE) }
    } catch (e: Exception) { 0 }

    /** Добавить наблюдение первого за день взаимодействия в скользящее среднее подъёма. */
    private fun learnWake(p: android.content.SharedPreferences, ed: android.content.SharedPreferences.Editor, minute: Int) {
        // An out-of-range first interaction is still recorded as today's marker, so it cannot be
        // replaced by a later one on the same day. That day is simply not learned.
        if (minute < 180 || minute > 720) return          // фильтр аномалий: подъём до 03:00/после 12:00
        val samples = p.getInt(KEY_WAKE_SAMPLES, 0)
        val avg = p.getInt(KEY_WAKE_AVG_MIN, DEFAULT_WAKE_MIN)
        val newAvg = when {
            // Integer division truncates toward zero, so the average can drift a minute low.
            // Example: avg 480 over 2 samples plus 500 gives (960+500)/3 = 486.
            samples > 0 -> (avg * samples + minute) / (samples + 1)
            else -> minute
        }
        // The sample count stops at 60, so later observations each weigh about 1/61 and the
        // average still follows slow changes in habit.
        ed.putInt(KEY_WAKE_AVG_MIN, newAvg).putInt(KEY_WAKE_SAMPLES, (samples + 1).coerceAtMost(60))
    }

    /** Имена семьи хранятся отдельным полем (phone=name, по строке). */
    private fun nameOverlay(ctx: Context): Map<String, String> = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_FAMILY_NAMES, "").orEmpty()
            .split('\n').mapNotNull {
                val line = it.trim()
                val eq = line.indexOf('=')
                // Lines with an empty phone or an empty name are dropped. Only the first '='
                // splits, and numbers with a repeated phone keep the last name.
                if (eq > 0 && eq < line.length - 1) line.substring(0, eq) to line.substring(eq + 1) else null
            }.toMap()
    } catch (e: Exception) { emptyMap() }

    /**
     * Допуск тишины по слоту: базовое окно часов, NAP +3 ч, EVENING +1 ч, NIGHT — сутки;
     * в окне шаббата ×1.5. NIGHT в [evaluate] сюда не доходит.
     */
    private fun toleranceMs(ctx: Context, phase: Phase, nowMs: Long): Long {
        var h = getWindowHours(ctx).toDouble()
        h = when (phase) {
            Phase.NIGHT -> 24.0
            Phase.NAP -> h + 3
            Phase.EVENING -> h + 1
            else -> h
        }
        // The 1.5 factor applies after the phase offset. Example: a 6-hour window in NAP gives
        // (6+3)*1.5 = 13.5 h.
        if (isShabbatWindow(ctx, nowMs)) h *= 1.5
        // Hours are converted to milliseconds. Example: 13.5 * 3600000 = 48600000 ms.
        return (h * 60.0 * 60_000.0).toLong()
    }

    /** Сдвиги границ шаббата от заката: −40 мин (свечи) и +50 мин (цет). */
    private const val CANDLE_OFFSET_MS = 40L * 60_000
    private const val TZEIT_OFFSET_MS = 50L * 60_000

    /**
     * Учёт шаббата: границы по локальным закатам [Zmanim]; если закат не вычислен —
     * приближение «пт 18:00 → сб 21:00». Праздничные окна — через [Zmanim.isYomTovWindow].
     */
    fun isShabbatWindow(ctx: Context, nowMs: Long = System.currentTimeMillis()): Boolean = try {
        if (!isObserveShabbat(ctx)) false
        // Праздничное окно проверяется в любой день недели.
        else if (Zmanim.INSTANCE.isYomTovWindow(nowMs, CANDLE_OFFSET_MS, TZEIT_OFFSET_MS)) true
        else {
        val c = cal(nowMs); val dow = c.get(java.util.Calendar.DAY_OF_WEEK)
        val weekend = dow == java.util.Calendar.FRIDAY || dow == java.util.Calendar.SATURDAY
        if (!weekend) false else {
            val bounds = shabbatBounds(nowMs, dow)
            // The range is inclusive at both ends. Times before Friday's candle-lighting or after
            // Saturday's tzeit fall outside, even on those weekdays.
            if (bounds != null) nowMs in bounds.first..bounds.second
            else {
                // This fallback uses whole hours only: Friday from 18:00 and Saturday before
                // 21:00.
                val h = c.get(java.util.Calendar.HOUR_OF_DAY)
                (dow == java.util.Calendar.FRIDAY && h >= 18) ||
                    (dow == java.util.Calendar.SATURDAY && h < 21)
            }
        }
        }
    } catch (e: Exception) { false }

    /** Окно шаббата [закат пятницы − 40 мин; закат субботы + 50 мин]; null, если закат не вычислен. */
    private fun shabbatBounds(nowMs: Long, dow: Int): Pair<Long, Long>? {
        // Свечи — от заката пятницы; цет — после заката субботы.
        val fridayMs = if (dow == java.util.Calendar.FRIDAY) nowMs else nowMs - 86_400_000L
        val saturdayMs = if (dow == java.util.Calendar.SATURDAY) nowMs else nowMs + 86_400_000L
        val friSunset = Zmanim.INSTANCE.sunsetMillis(fridayMs) ?: return null
        val satSunset = Zmanim.INSTANCE.sunsetMillis(saturdayMs) ?: return null
        return (friSunset - CANDLE_OFFSET_MS) to (satSunset + TZEIT_OFFSET_MS)
    }

    private fun cal(ms: Long) = java.util.Calendar.getInstance().apply { timeInMillis = ms }

    private const val NIGHT_START_HOUR = 22
    private const val NIGHT_END_HOUR = 6

    fun currentPhase(ctx: Context, nowMs: Long = System.currentTimeMillis()): Phase = try {
        val h = cal(nowMs).get(java.util.Calendar.HOUR_OF_DAY)
        when {
            // Night runs from 22:00 through 05:59 and wraps past midnight. Hours 11–13, 16–19 fall
            // through to DAY.
            h >= NIGHT_START_HOUR || h < NIGHT_END_HOUR -> Phase.NIGHT
            h in 6..10 -> Phase.WAKE
            h in 14..15 -> Phase.NAP
            h in 20..21 -> Phase.EVENING
            else -> Phase.DAY
        }
    } catch (e: Exception) { Phase.DAY }

    /** Ожидаемая минута подъёма: выученное среднее после 3 наблюдений, иначе 08:00. */
    private fun expectedWakeMinute(ctx: Context): Int = try {
        val p = prefs(ctx)
        // Fewer than 3 samples leave the learned average unused, so one unusual morning cannot
        // move the expected wake-up time.
        if (p.getInt(KEY_WAKE_SAMPLES, 0) >= 3) p.getInt(KEY_WAKE_AVG_MIN, DEFAULT_WAKE_MIN)
        else DEFAULT_WAKE_MIN
    } catch (e: Exception) { DEFAULT_WAKE_MIN }

    /** Голый каркас оценки БЕЗ побочных эффектов (не шлёт событие, не ставит флаг). */
    fun evaluate(ctx: Context, nowMs: Long = System.currentTimeMillis()): Action { return try {
        when {
            !isEnabled(ctx) -> Action.NONE
            isAway(ctx, nowMs) -> Action.NONE          // пользователь в отъезде — молчим до возврата
            isShelterSuppression(ctx, nowMs) -> Action.NONE // окно после сирены
            else -> {
                // A pending prompt is checked before the night and phase rules, so a prompt shown
                // at 21:55 still escalates to SMS during the night once the grace minutes pass.
                val pendingAt = prefs(ctx).getLong(KEY_PENDING_PROMPT_AT, 0L)
                // Запрос уже показан: по истечении grace-минут — SMS.
                if (pendingAt > 0L)
                    // The elapsed time is measured from the moment of markPromptShown, not from
                    // the last interaction. With the default of 10 minutes, SMS becomes due at
                    // 600000 ms.
                    return if (nowMs - pendingAt >= getGraceMinutes(ctx) * 60_000L) Action.SEND_SMS else Action.NONE
                val phase = currentPhase(ctx, nowMs)
                // Ночью не беспокоим.
                if (phase == Phase.NIGHT) return Action.NONE
                val lastMs = getLastInteraction(ctx)
                // Сегодня взаимодействия ещё не было, а ожидаемый подъём с запасом уже прошёл.
                val dayChanged = dayMarker(lastMs) != dayMarker(nowMs)
                // Missing the expected wake-up by the margin prompts even inside the quiet window.
                // Example: with the default wake minute 480 and margin 180, a first check at 11:00
                // (minute 660) with no interaction since yesterday gives SHOW_PROMPT.
                if (dayChanged && minuteOfDay(nowMs) >= expectedWakeMinute(ctx) + WAKE_MARGIN_MIN)
                    return Action.SHOW_PROMPT
                when {
                    // В фазе подъёма окно тишины не проверяем.
                    phase == Phase.WAKE -> Action.NONE
                    nowMs - lastMs < toleranceMs(ctx, phase, nowMs) -> Action.NONE
                    else -> Action.SHOW_PROMPT
                }
            }
        }
    } catch (e: Exception) {
        // Any failure produces no action rather than an SMS.
        Action.NONE
    } }

    /** Зафиксировать момент показа запроса; от него отсчитывается время до SMS. */
    fun markPromptShown(ctx: Context, nowMs: Long = System.currentTimeMillis()) { try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_PENDING_PROMPT_AT, nowMs).apply()
    } catch (e: Exception) { } }

    /** Сбросить ожидающий запрос. */
    fun clearPrompt(ctx: Context) { try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_PENDING_PROMPT_AT).apply()
    } catch (e: Exception) { } }

    /** Отладка: задать время последнего взаимодействия и сбросить ожидающий запрос. */
    fun debugSetLastInteraction(ctx: Context, ts: Long) { try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_INTERACTION, ts).remove(KEY_PENDING_PROMPT_AT).apply()
    } catch (e: Exception) { } }
}
