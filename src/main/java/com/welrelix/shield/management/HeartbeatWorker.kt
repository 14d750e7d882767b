/*
 * Sends a periodic heartbeat unless power save is on. It records and flushes a health event, runs
 * the update and retry checks, drains the incident queue and posts one JSON body with identity,
 * battery, network, temperature and inactivity fields plus any drained incidents. The incidents
 * are taken out before the request, so both failure paths requeue them, and only a successful
 * response resets the recorded maximum temperature. Each auxiliary step has its own try block, so
 * its exception cannot stop the post.
 */
package com.welrelix.shield.management

import alerts.RetryScheduler
import android.content.Context
import android.os.BatteryManager
import android.os.PowerManager
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.api.EventLogger
import app.http.RequestInterceptor
import app.http.sharedHttpClient
import com.welrelix.shield.services.DeviceHealth
import com.welrelix.shield.services.DevicePreferences
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.IncidentQueue
import com.welrelix.shield.services.NetworkContextMonitor
import com.welrelix.shield.services.OtaUpdateManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import logging.AppLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * CoroutineWorker — sends heartbeat with battery telemetry and
 * drains any persisted incidents from IncidentQueue.
 */
class HeartbeatWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // Derived from the shared client, with its own interceptor and timeouts
    private val httpClient = sharedHttpClient().newBuilder()
        .addInterceptor(RequestInterceptor())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override suspend fun doWork(): Result {
        // Skip heartbeat in power-save mode
        try {
            val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // This return comes before the queue is drained, so pending incidents stay stored for
            // a later run.
            if (pm?.isPowerSaveMode == true) {
                AppLogger.log(applicationContext, "Heartbeat skipped (power save)")
                return Result.success()
            }
        } catch (_: Exception) {}
        val argosUuid = DevicePreferences.getDeviceUuid(applicationContext)
        val deviceName = DevicePreferences.getNickname(applicationContext)

        val prefs = applicationContext.getSharedPreferences("device_id_prefs", Context.MODE_PRIVATE)
        // Generated once and saved, so later runs send the same fingerprint until these
        // preferences are cleared.
        var fingerprint = prefs.getString("persistent_device_uuid", null)
        if (fingerprint == null) {
            fingerprint = UUID.randomUUID().toString()
            prefs.edit().putString("persistent_device_uuid", fingerprint).apply()
        }

        // Collect device health telemetry — wrapped so a failure here
        // cannot prevent the heartbeat from sending.
        try {
            // getBatteryLevel returns JSONObject.NULL when the capacity is unknown, and the safe
            // cast turns that into -1 for the score.
            val batteryLevel = getBatteryLevel() as? Int ?: -1
            val rt = Runtime.getRuntime()
            // Used heap in MiB, with integer division: 50,331,648 bytes in use gives 48.
            val memMb = try { ((rt.totalMemory() - rt.freeMemory()) / 1048576).toInt() } catch (_: Exception) { -1 }
            val powerSave = try { (applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode ?: false } catch (_: Exception) { false }
            EventLogger.record(applicationContext, "health", verdict = "ok", score = batteryLevel,
                data = JSONObject().put("memMb", memMb).put("net", getNetworkType()).put("powerSave", powerSave))
        } catch (_: Exception) {}

        // Flush health events
        try { EventLogger.flushEvents(applicationContext) } catch (_: Exception) {}

        try { OtaUpdateManager(applicationContext).checkForUpdates() } catch (_: Exception) {}

        try { RetryScheduler.schedule(applicationContext) } catch (_: Exception) {}

        // Drain persisted incidents to send with this heartbeat
        val pendingIncidents: List<JSONObject> = IncidentQueue.drain(applicationContext)

        val body = JSONObject().apply {
            put("device_uuid", argosUuid)
            put("device_name", deviceName)
            put("fingerprint", fingerprint)
            put("battery_level", getBatteryLevel())
            put("network_type", getNetworkType())
            // Temperatures are held in tenths of a degree: 372 is sent as 37.2. Zero or negative
            // readings are sent as JSON null.
            put("battery_temp_c", DeviceHealth.lastTempTenths(applicationContext).let { if (it > 0) it / 10.0 else JSONObject.NULL })
            put("battery_temp_max_c", DeviceHealth.maxTempTenths(applicationContext).let { if (it > 0) it / 10.0 else JSONObject.NULL })
            // Minutes since the last interaction
            try {
                val last = InactivityMonitor.getLastInteraction(applicationContext)
                // Integer division floors, so 150,000 ms since the last interaction gives 2. A
                // last-interaction time in the future is clamped to 0, and if the read throws, the
                // field is left out.
                put("inactive_min", ((System.currentTimeMillis() - last) / 60_000L).coerceAtLeast(0L))
            } catch (_: Exception) {}
            // When nothing was queued, the key is left out rather than sent as an empty array.
            if (pendingIncidents.isNotEmpty()) {
                put("pending_incidents", JSONArray().also { arr ->
                    pendingIncidents.forEach { arr.put(it) }
                })
            }
        }

        val request = Request.Builder()
            .url("https://backend.example/heartbeat")
            .method("POST", body.toString().toRequestBody(jsonMediaType))
            .build()

        return try {
            // use closes the response on both branches.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    AppLogger.log(applicationContext, "Heartbeat OK")
                    // Successful send — reset the recorded max
                    try { DeviceHealth.resetMax(applicationContext) } catch (_: Exception) {}
                    Result.success()
                } else {
                    AppLogger.log(
                        applicationContext,
                        "Heartbeat failed: ${response.message}"
                    )
                    // Re-queue so the next heartbeat can retry
                    try { IncidentQueue.requeue(applicationContext, pendingIncidents) } catch (_: Exception) {}
                    Result.failure()
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown by execute, such as timeouts from the 15 s connect and 30 s read
            // limits, land here and take the same requeue path as a non-successful response.
            AppLogger.log(applicationContext, "Heartbeat error: ${e.message}")
            // Request failed — re-queue incidents for retry
            try { IncidentQueue.requeue(applicationContext, pendingIncidents) } catch (_: Exception) {}
            Result.failure()
        }
    }

    /**
     * Returns Any so that a missing or out-of-range capacity goes into the JSON as null: 85 is
     * sent as is, and the -1 used when the service is missing becomes null.
     */
    private fun getBatteryLevel(): Any = try {
        val bm = applicationContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val pct = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        if (pct in 0..100) pct else JSONObject.NULL
    } catch (_: Exception) {
        JSONObject.NULL
    }

    /**
     * Sends the name of whatever NetworkContextMonitor.refresh returns, or JSON null if the
     * refresh throws.
     */
    private fun getNetworkType(): Any = try {
        NetworkContextMonitor.refresh(applicationContext).name
    } catch (_: Exception) { JSONObject.NULL }
}
