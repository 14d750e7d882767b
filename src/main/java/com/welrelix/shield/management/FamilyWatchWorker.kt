/*
 * Runs on the watcher phone to fetch the watched device's status and notify only when the overall
 * status has newly become "alert" or "attention". Every path returns success, including missing
 * pairing data, a non-Ok fetch and any exception. The last seen overall value is kept in the
 * "argos_family_watch" preferences between runs.
 */
package com.welrelix.shield.management

import alerts.showFamilyAlert
import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.Worker
import app.api.ArgosApi
import app.api.Ok
import com.welrelix.shield.services.DevicePreferences

/**
 * Check on the WATCHER phone — notifies if the watched person's
 * overall status changed to ALERT or ATTENTION since the last check.
 */
class FamilyWatchWorker(
    ctx: Context,
    params: WorkerParameters
) : Worker(ctx, params) {

    override fun doWork(): Result {
        try {
            val ctx = applicationContext
            if (!DevicePreferences.isWatching(ctx)) return Result.success()

            val watchedUuid = DevicePreferences.getWatchedDeviceUuid(ctx)
                ?: return Result.success()
            val watcherToken = DevicePreferences.getWatcherToken(ctx)
                ?: return Result.success()

            val statusResult = ArgosApi.fetchStatus(ctx, watchedUuid, watcherToken)
            if (statusResult !is Ok) return Result.success()

            val status = statusResult.value
            val currentOverall = status.overall
            val prefs = ctx.getSharedPreferences("argos_family_watch", Context.MODE_PRIVATE)
            val lastOverall = prefs.getString("last_overall", "") ?: ""

            // Every fetched value is stored, so ok→alert notifies, alert→alert does not,
            // alert→attention does, and alert→ok→alert notifies again.
            if ((currentOverall == "alert" || currentOverall == "attention")
                && currentOverall != lastOverall) {
                // A blank nickname from the server falls back to the locally stored one.
                val nick = status.nickname.ifBlank { DevicePreferences.getWatchedNickname(ctx) }
                showFamilyAlert(ctx, nick, currentOverall, status.minutesSinceHeartbeat)
            }

            prefs.edit()
                .putString("last_overall", currentOverall)
                .apply()

        } catch (_: Exception) {}
        return Result.success()
    }
}
