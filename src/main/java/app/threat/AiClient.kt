/*
 * Posts an SMS text and its link as JSON to a remote analyze route in explain mode, and turns the
 * reply into an Explanation or null.
 */
package app.threat

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client for the remote analyze route in "explain" mode.
 */
object AiClient {
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    /**
     * The factory is itself the initializer, so the intercepted client is built once, on first
     * use.
     */
    private val httpClient by lazy(ScanClientFactory.INTERCEPTED_CLIENT)

    /** Returns an explanation, or null when the engine returned no explanation / on error. */
    @JvmStatic
    fun explain(smsText: String, detectedLink: String?, lang: String): Explanation? {
        // The text is cut to its first 1000 characters, and a null link drops the key, since put
        // with null removes it.
        val requestJson = JSONObject()
            .put("text", smsText.take(1000))
            .put("link", detectedLink)
            .put("mode", "explain")
            .put("lang", lang)

        val request = Request.Builder()
            .url("https://api.example/analyze")
            .post(requestJson.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return try {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val json = JSONObject((response.body ?: return null).string())
                val engine = json.optString("engine", "none")
                val exp = json.optString("explanation", "")
                // A reply counts only when it names an engine other than none and has non-blank
                // text.
                if (engine == "none" || exp.isBlank()) return null
                val malicious = json.optBoolean("scam", false)
                // A blank or absent level is derived from scam; for example, scam true gives
                // danger and false gives caution.
                val level = json.optString("level", "").ifBlank { if (malicious) "danger" else "caution" }
                Explanation(level, exp, malicious, engine)
            }
        } catch (_: Exception) {
            // Any Exception from the network or JSON parsing yields null.
            null
        }
    }

}
