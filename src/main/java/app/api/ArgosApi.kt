package app.api

import android.content.Context
import java.net.URLEncoder
import org.json.JSONObject
import p3.q_2

object ArgosApi {

    private const val BASE = "https://api.example"
    private const val API_KEY = "YOUR_API_KEY"

    private val JSON = x3.l_2.o("application/json; charset=utf-8")
    /**
     * Built on first use so the client is not created unless a request is made.
     */
    private val clientLazy = lazy { HttpClientProvider.standardClient() }

    private val client: q_2
        get() = clientLazy.value

    fun fetchStatus(ctx: Context, deviceUuid: String, token: String): PairingSession {
        return try {
            // Both query values are URL-encoded because the token may contain reserved characters.
            val url = "$BASE/status?device_uuid=${URLEncoder.encode(deviceUuid, "UTF-8")}&token=${URLEncoder.encode(token, "UTF-8")}"
            val builder = I.d_2()
            builder.x(url)
            builder.q("GET", null)
            val req = builder.g()
            t3.i_2(client, req, false).c().use { resp ->
                val body = resp.h?.o().orEmpty()
                // 403 is checked first so an invalid pairing is reported apart from other server
                // errors.
                if (resp.e == 403) return Err("השיוך אינו תקף", 403)
                if (!resp.b()) return Err("שגיאת שרת", resp.e)
                // A non-JSON success body throws and is returned as Err by the catch.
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
            // Exceptions become Err with httpCode 0, using "no_network" when the exception has no
            // message.
            Err(e.message ?: "no_network")
        }
    }

    /**
     * Fire-and-forget: the response is closed unread and every failure is swallowed.
     */
    fun registerPush(ctx: Context?, deviceUuid: String?, token: String?, fcmToken: String?) {
        try {
            val body = JSONObject()
                .put("device_uuid", deviceUuid)
                .put("token", token)
                .put("fcm_token", fcmToken)
            val builder = I.d_2()
            builder.x("$BASE/push/register")
            val headers = builder.d as k.n_2
            x3.d_2.d("X-Argos-Key")
            x3.d_2.f(API_KEY, "X-Argos-Key")
            // The key goes only on this request; fetchStatus sends none.
            headers.h("X-Argos-Key", API_KEY)
            builder.q("POST", a.a_2.j(body.toString(), JSON))
            val req = builder.g()
            t3.i_2(client, req, false).c().use { /* best-effort */ }
        } catch (e: Exception) {
            // ignore errors
        }
    }
}
