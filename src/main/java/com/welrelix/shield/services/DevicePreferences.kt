package com.welrelix.shield.services

import android.content.Context
import java.util.UUID

/**
 * This device's identity (uuid, nickname) and, on a watcher phone, the pairing with the watched
 * device (its uuid, the watcher token and its nickname).
 */
object DevicePreferences {
    private const val PREFS = "argos_device"
    private const val KEY_UUID = "device_uuid"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_WATCHED_UUID = "watched_device_uuid"
    private const val KEY_WATCHER_TOKEN = "watcher_token"
    private const val KEY_WATCHED_NICKNAME = "watched_nickname"
    private const val KEY_PAIRED_EMAIL = "paired_email"
    private const val DEFAULT_NICKNAME = "ARGOS Device"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** This device's uuid, made on the first call and kept from then on. */
    @Synchronized
    fun getDeviceUuid(ctx: Context): String {
        val p = prefs(ctx)
        p.getString(KEY_UUID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val uuid = UUID.randomUUID().toString()
        p.edit().putString(KEY_UUID, uuid).apply()
        return uuid
    }

    /** Nickname shown to the family; "ARGOS Device" until the user sets one. */
    fun getNickname(ctx: Context): String =
        prefs(ctx).getString(KEY_NICKNAME, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_NICKNAME

    fun setNickname(ctx: Context, nickname: String) {
        prefs(ctx).edit().putString(KEY_NICKNAME, nickname).apply()
    }

    /** Stores the pairing with the watched device (watcher side). */
    fun setWatchPairing(ctx: Context, deviceUuid: String, watcherToken: String, nickname: String) {
        prefs(ctx).edit()
            .putString(KEY_WATCHED_UUID, deviceUuid)
            .putString(KEY_WATCHER_TOKEN, watcherToken)
            .putString(KEY_WATCHED_NICKNAME, nickname)
            .apply()
    }

    /** Forgets the watched device. */
    fun clearWatchPairing(ctx: Context) {
        prefs(ctx).edit()
            .remove(KEY_WATCHED_UUID)
            .remove(KEY_WATCHER_TOKEN)
            .remove(KEY_WATCHED_NICKNAME)
            .apply()
    }

    /** True when this phone watches a paired device (uuid and token both stored). */
    fun isWatching(ctx: Context): Boolean =
        !getWatchedDeviceUuid(ctx).isNullOrBlank() && !getWatcherToken(ctx).isNullOrBlank()

    fun getWatchedDeviceUuid(ctx: Context): String? =
        prefs(ctx).getString(KEY_WATCHED_UUID, null)?.takeIf { it.isNotBlank() }

    fun getWatcherToken(ctx: Context): String? =
        prefs(ctx).getString(KEY_WATCHER_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun getWatchedNickname(ctx: Context): String =
        prefs(ctx).getString(KEY_WATCHED_NICKNAME, null) ?: ""

    /** Email the watcher gave when pairing. */
    fun setPairedEmail(ctx: Context, email: String) {
        prefs(ctx).edit().putString(KEY_PAIRED_EMAIL, email).apply()
    }
}
