package app.api

import android.content.Context
import android.content.SharedPreferences
import com.welrelix.shield.services.DevicePreferences
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends the crash report saved by the last run, after [delayMs]; the saved report is cleared
 * only once the server has accepted it, so a failed send is tried again on the next start.
 */
class DeferredRunnable(
    private val ctx: Context,
    private val message: String,
    private val stack: String,
    private val crashPrefs: SharedPreferences,
    private val delayMs: Long
) : Runnable {
    override fun run() {
        try {
            if (delayMs > 0) Thread.sleep(delayMs)
            val body = JSONObject()
                .put("device_uuid", DevicePreferences.getDeviceUuid(ctx))
                .put("message", message)
                .put("stack", stack)
            val req = Request.Builder()
                .url("https://api.example/crash")
                .post(body.toString().toRequestBody(ArgosApi.jsonMediaType))
                .build()
            val ok = ArgosApi.client.newCall(req).execute().use { it.isSuccessful }
            if (ok) crashPrefs.edit().remove("pending_msg").remove("pending_stack").apply()
        } catch (_: Exception) {
            // Network errors keep the report for the next start.
        }
    }
}
