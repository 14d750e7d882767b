package feedback

import android.content.Context
import app.api.ArgosApi
import com.welrelix.shield.services.DevicePreferences
import logging.AppLogger
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends the user's feedback text with the tail of the app log (technical lines only, no message
 * contents) to the backend, trying up to [attempts] times.
 */
class FeedbackSender(
    private val ctx: Context,
    private val attempts: Int,
    private val text: String
) : Runnable {
    override fun run() {
        // If the body cannot be built, nothing is sent and nothing is logged.
        val body = try {
            JSONObject()
                .put("device_uuid", DevicePreferences.getDeviceUuid(ctx))
                .put("text", text)
                .put("log", AppLogger.tail(ctx))
                .toString()
        } catch (_: Exception) { return }
        // With attempts of 0 or less nothing is sent, and the failure line is logged straight
        // away.
        for (i in 1..attempts) {
            try {
                val req = Request.Builder()
                    .url("https://api.example/feedback")
                    .post(body.toRequestBody(ArgosApi.jsonMediaType))
                    .build()
                // A non-2xx answer counts as a failed attempt. use closes the response before the
                // next try.
                if (ArgosApi.client.newCall(req).execute().use { it.isSuccessful }) return
            } catch (_: Exception) {}
        }
        AppLogger.log(ctx, "Feedback not sent after $attempts attempts")
    }
}
