/*
 * Talks to the status server over HTTP. fetchStatus reads a paired device's status and maps it
 * into a PairingSession result. registerPush sends a push token and ignores the outcome. Both
 * calls share one OkHttpClient, which is created on first use and then reused. Each call uses
 * execute(), so it blocks the calling thread until the server answers or the call fails.
 */
package app.api

import android.content.Context
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ArgosApi {

    private const val BASE = "https://api.example"
    private const val API_KEY = "YOUR_API_KEY"

    val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val clientLazy = lazy { HttpClientProvider.standardClient() }

    val client: OkHttpClient
        get() = clientLazy.value

    fun fetchStatus(ctx: Context, deviceUuid: String, token: String): PairingSession<RemoteStatus> {
        return try {
            // Both query values are URL-encoded, so a token containing spaces or & cannot split
            // the query string.
            val url = "$BASE/status?device_uuid=${URLEncoder.encode(deviceUuid, "UTF-8")}&token=${URLEncoder.encode(token, "UTF-8")}"
            val builder = Request.Builder()
            builder.url(url)
            builder.method("GET", null)
            val req = builder.build()
            // use closes the response even on the early returns inside the block; because use is
            // inline, those returns leave fetchStatus itself.
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (resp.code == 403) return Err("השיוך אינו תקף", 403)
                if (!resp.isSuccessful) return Err("שגיאת שרת", resp.code)
                // A body that is not JSON throws here and ends up as an Err carrying the parser's
                // message.
                val o = JSONObject(body)
                Ok(
                    RemoteStatus(
                        overall = o.optString("overall", "attention"),
                        nickname = o.optString("nickname", ""),
                        minutesSinceHeartbeat = if (o.isNull("minutes_since_heartbeat")) null else o.optInt("minutes_since_heartbeat"),
                        batteryLevel = if (o.isNull("battery_level")) null else o.optInt("battery_level"),
                        networkType = if (o.isNull("network_type")) null else o.optString("network_type"),
                        openCritical = o.optInt("open_critical", 0),
                        openHigh = o.optInt("open_high", 0),
                        recentCount = o.optJSONArray("recent_incidents")?.length() ?: 0
                    )
                )
            }
        } catch (e: Exception) {
            // Network and parse failures both land here, and httpCode keeps its default of 0,
            // unlike server replies, which carry their status code.
            Err(e.message ?: "no_network")
        }
    }

    fun registerPush(ctx: Context?, deviceUuid: String?, token: String?, fcmToken: String?) {
        try {
            val body = JSONObject()
                .put("device_uuid", deviceUuid)
                .put("token", token)
                .put("fcm_token", fcmToken)
            val builder = Request.Builder()
            builder.url("$BASE/push/register")
            builder.header("X-Argos-Key", API_KEY)
            builder.method("POST", body.toString().toRequestBody(jsonMediaType))
            val req = builder.build()
            // The response is opened only to be closed; a failed status or thrown error is never
            // reported to the caller.
            client.newCall(req).execute().use { /* best-effort */ }
        } catch (e: Exception) {
            // ignore errors
        }
    }
}
