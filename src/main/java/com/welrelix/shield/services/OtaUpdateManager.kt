/*
 * Polls a remote endpoint for fraud-pattern and app-package updates and applies what it returns.
 * checkForUpdates sends the device id, the app version and the stored patterns version. It then
 * handles the reply in order: it first downloads a new pattern file when the reply carries a
 * patterns_update version, and then records a pending app update when it carries an apk_update
 * version. Downloaded patterns are cached in the app's files directory and served by
 * getActivePatterns, which falls back to a bundled asset. Pending-update details and the patterns
 * version live in the argos_ota preferences.
 */
package com.welrelix.shield.services

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.io.File
import java.util.concurrent.TimeUnit

import org.json.JSONObject

import okhttp3.OkHttpClient
import okhttp3.Request

class OtaUpdateManager(private val context: Context) {

    companion object {
        private const val PATTERNS_FILE = "fraud_patterns_cached.json"
        private const val API_BASE = "https://ota-api.example"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("argos_ota", Context.MODE_PRIVATE)
    /**
     * Connecting may take up to 15 seconds and each read up to 30 seconds before the call fails
     * with an exception.
     */
    private val client: OkHttpClient = OkHttpClient.Builder().apply {
        connectTimeout(15L, TimeUnit.SECONDS)
        readTimeout(30L, TimeUnit.SECONDS)
    }.build()

    data class UpdateResult(val success: Boolean, val error: String? = null)

    suspend fun checkForUpdates(): UpdateResult {
        val deviceUuid = DevicePreferences.getDeviceUuid(context)
        val appVersion = getCurrentAppVersion()
        // Defaults to "0" until a pattern download has succeeded, so the server sees the device as
        // having no cached patterns.
        val patternsVersion = prefs.getString("patterns_version", "0") ?: "0"

        val url = "$API_BASE/ota/check?device=$deviceUuid&app_version=$appVersion&patterns_version=$patternsVersion"

        return try {
            val request = Request.Builder()
                .apply { url(url) }
                .build()
            // execute() blocks the thread running this coroutine until the reply arrives or a
            // timeout fires; a thrown exception lands in the catch below.
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                response.close()
                return UpdateResult(false, "HTTP ${response.code}")
            }

            // The body is read as one string and must parse as a JSON object; otherwise JSONObject
            // throws and the result is a failure carrying the parser's message.
            val body = response.body?.string() ?: return UpdateResult(false, "Empty body")
            val json = JSONObject(body)

            // Handle patterns update
            val patternsUpdate = json.optJSONObject("patterns_update")
            // isNull is true both when version is absent and when it is JSON null, so either case
            // skips the download.
            if (patternsUpdate != null && !patternsUpdate.isNull("version")) {
                // Download failures are logged inside downloadPatterns and do not make the overall
                // result a failure; only the getString on version runs outside that method's own
                // try block.
                downloadPatterns(patternsUpdate)
            }

            // Handle APK update notification
            val apkUpdate = json.optJSONObject("apk_update")
            if (apkUpdate != null && !apkUpdate.isNull("version")) {
                notifyApkAvailable(apkUpdate)
            }

            UpdateResult(true)
        } catch (e: Exception) {
            Log.e("ArgosOTA", "Update check failed", e)
            UpdateResult(false, e.message)
        }
    }

    private fun downloadPatterns(json: JSONObject) {
        // Only a successful write below records this version. Any later failure keeps the old
        // version, so the next check asks again.
        val version = json.getString("version")

        try {
            // The server-supplied version is not part of this request; whatever file this path
            // serves is fetched.
            val request = Request.Builder()
                .apply { url("$API_BASE/ota/patterns/latest") }
                .build()
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) { response.close(); return }

            val patternsJson = response.body?.string() ?: return

            // Validate JSON before replacing the cache
            try {
                JSONObject(patternsJson)
            } catch (e: Exception) {
                Log.e("ArgosOTA", "Invalid patterns JSON", e)
                return
            }

            // Write to cached file
            val cacheFile = File(context.filesDir, PATTERNS_FILE)
            // Writing to a temporary file first means a crash mid-write leaves the previous cache
            // intact; the rename then swaps it in as one step.
            val tempFile = File(context.filesDir, "$PATTERNS_FILE.tmp")

            tempFile.writeText(patternsJson, Charsets.UTF_8)
            tempFile.renameTo(cacheFile)

            prefs.edit().putString("patterns_version", version).apply()
        } catch (e: Exception) {
            Log.e("ArgosOTA", "Failed to download patterns", e)
        }
    }

    fun getActivePatterns(): String {
        val cacheFile = File(context.filesDir, PATTERNS_FILE)
        // A cache file of 100 bytes or fewer is treated as unusable, and the bundled pattern asset
        // is read instead.
        return if (cacheFile.exists() && cacheFile.length() > 100) {
            cacheFile.readText(Charsets.UTF_8)
        } else {
            // Fall back to bundled patterns
            context.assets.open("fraud_patterns_he.json")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }
    }

    private fun getCurrentAppVersion(): String {
        return try {
            // Returns "0.1.0" when versionName is null or the package lookup throws.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.1.0"
        } catch (_: Exception) {
            "0.1.0"
        }
    }

    private fun notifyApkAvailable(json: JSONObject) {
        val version = json.getString("version")
        val releaseNotes = json.optString("release_notes", "")
        // Only the integer 1 marks the update critical; a missing field or any other value gives
        // false.
        val isCritical = json.optInt("is_critical", 0) == 1

        // Missing payload_url or payload_hash fields are stored as empty strings, so readers of
        // these keys must treat empty as absent.
        prefs.edit()
            .putString("pending_apk_version", version)
            .putString("pending_apk_notes", releaseNotes)
            .putBoolean("pending_apk_critical", isCritical)
            .putString("pending_apk_url", json.optString("payload_url", ""))
            .putString("pending_apk_hash", json.optString("payload_hash", ""))
            .apply()

        ApkUpdateNotifier.show(context, version, releaseNotes, isCritical)
    }
}
