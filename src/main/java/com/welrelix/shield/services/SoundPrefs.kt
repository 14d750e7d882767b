package com.welrelix.shield.services

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri

/**
 * User-chosen sound URIs (e.g. the fall-alarm ringtone).
 * Null = use the system default at read time.
 */
object SoundPrefs {
    private const val PREFS = "argos_sounds"
    private const val KEY_FALL = "fall_alarm_uri"

    /**
     * Blank stored strings read as null, the same as no value, so callers fall back to the system
     * default.
     */
    fun getFallAlarm(ctx: Context): Uri? = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_FALL, null)
            ?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
    } catch (_: Exception) { null }

    fun setFallAlarm(ctx: Context, uri: Uri?) = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_FALL, uri?.toString()).apply()
    } catch (_: Exception) {}

    /** Title of the fall-alarm sound (chosen or system alarm default), or the default label. */
    fun fallAlarmLabel(ctx: Context): String = try {
        // With no chosen URI, the system alarm default is used; if both are missing or have no
        // title, the default label is returned.
        val uri = getFallAlarm(ctx) ?: RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM)
        (uri?.let { RingtoneManager.getRingtone(ctx, it)?.getTitle(ctx) }) ?: "ברירת מחדל"
    } catch (_: Exception) { "ברירת מחדל" }
}
