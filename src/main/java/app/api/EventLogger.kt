/*
 * Keeps a local queue of telemetry events as a JSON array string under key "q" in private
 * SharedPreferences, and posts it in batches to a telemetry endpoint. The report methods build
 * event objects and pass them to record. record appends, trims and saves the queue, then starts a
 * background flush once the queue is long enough. flushEvents empties the queue, sends it, and on
 * failure puts the unsent events back in front of any added meanwhile.
 */
package app.api

import android.content.Context
import com.welrelix.shield.services.DevicePreferences
import com.welrelix.shield.services.SensorBrain
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Telemetría: cola local de eventos en SharedPreferences con envío por lotes a /telemetry.
 *
 * Esquema de evento:
 *   {kind, subtype?, verdict?, score?, lang?, data?}
 *  kinds: fraud_decision | fall_decision | alert_outcome | sensor_sample
 */
object EventLogger {
    private const val PREF = "argos_telemetry"
    /**
     * Maximum events kept in the queue; both record and the failure path of flushEvents drop the
     * oldest beyond this.
     */
    private const val CAP = 200
    /**
     * Queue length at which record starts a flush thread; every record call at or above this
     * length starts another one.
     */
    private const val FLUSH_MIN = 8
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * Built on first use, so the client is created only when the first flush actually sends.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun record(
        ctx: Context, kind: String, subtype: String = "", verdict: String = "",
        score: Int? = null, lang: String = "", data: JSONObject? = null,
    ) {
        try {
            val ev = JSONObject().put("kind", kind)
            if (subtype.isNotBlank()) ev.put("subtype", subtype)
            if (verdict.isNotBlank()) ev.put("verdict", verdict)
            if (score != null) ev.put("score", score)
            if (lang.isNotBlank()) ev.put("lang", lang)
            if (data != null) ev.put("data", data)
            val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            // An empty or missing queue parses as "[]"; a corrupt stored string throws, and the
            // outer catch then drops this event silently.
            var arr = JSONArray(sp.getString("q", "[]"))
            arr.put(ev)
            // Keeps only the newest CAP entries; with 201 entries, indices 1 to 200 survive and
            // the oldest is dropped.
            if (arr.length() > CAP) {
                val trimmed = JSONArray()
                for (i in (arr.length() - CAP) until arr.length()) trimmed.put(arr.get(i))
                arr = trimmed
            }
            sp.edit().putString("q", arr.toString()).apply()
            // The flush runs on a new thread because the network call blocks; @Synchronized on
            // flushEvents keeps these threads from sending at the same time.
            if (arr.length() >= FLUSH_MIN) Thread { flushEvents(ctx) }.start()
        } catch (e: Exception) {}
    }

    /** Decisión de estafa; src indica el origen de la señal. */
    fun reportFraudDecision(ctx: Context, src: String, isScam: Boolean, pct: Int, subtype: String, lang: String) {
        // A clean verdict with a positive pct is still recorded, with verdict "clean".
        if (!isScam && pct <= 0) return   // ignora no-estafa sin puntuación
        record(ctx, "fraud_decision", subtype, if (isScam) "scam" else "clean", pct, lang,
            JSONObject().put("src", src))
    }

    /** Caída: métricas del impacto y contexto de sensores; subtype es el veredicto hasta ':'. */
    fun reportFallDecision(
        ctx: Context, verdict: String, orbitPct: Int,
        peakG: Float, freeFall: Boolean, stillMs: Long, rotatedDeg: Int, dPressure: Float,
    ) {
        val d = JSONObject().put("peak", peakG).put("ff", if (freeFall) 1 else 0)
            .put("stillMs", stillMs).put("rot", rotatedDeg).put("dP", dPressure)
        // Contexto de sensores en el momento de la decisión.
        try {
            // Unlike reportSensorSample, this passes resetTransitions = false. If the call fails,
            // the fall event is still recorded with only the impact metrics.
            val c = SensorBrain.features(resetTransitions = false)
            d.put("carry", c.carry.name).put("posture", c.posture.name)
                .put("activity", c.activity.name).put("night", if (c.night) 1 else 0)
                .put("magVar", c.magVar.r2()).put("tr", c.transitions)
        } catch (_: Exception) {}
        // If verdict has no ':', substringBefore returns the whole string, so subtype equals
        // verdict; "a:b" gives subtype "a".
        record(ctx, "fall_decision", verdict.substringBefore(':'), verdict, orbitPct, data = d)
    }

    /** Resultado de una alerta. */
    fun reportAlertOutcome(ctx: Context, subtype: String, verdict: String) =
        record(ctx, "alert_outcome", subtype, verdict)

    /**
     * Serializes flushes so one batch is never read and cleared by two threads at once.
     */
    @Synchronized
    fun flushEvents(ctx: Context) {
        try {
            val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val pending = JSONArray(sp.getString("q", "[]"))
            if (pending.length() == 0) return
            // SharedPreferences updates its in-memory value before the asynchronous disk write, so
            // record calls during the send append to the now empty queue.
            sp.edit().putString("q", "[]").apply()   // vaciar antes; restaurar si falla
            var ok = false
            try {
                val body = JSONObject()
                    .put("device_uuid", DevicePreferences.getDeviceUuid(ctx))
                    .put("app_version", "0.2.0")
                    .put("events", pending)
                val req = Request.Builder()
                    .url("https://relay.example/telemetry")
                    .post(body.toString().toRequestBody(JSON)).build()
                // A non-2xx response or any thrown error leaves ok false, which triggers the
                // restore below.
                http.newCall(req).execute().use { ok = it.isSuccessful }
            } catch (_: Exception) {}
            if (!ok) {
                val cur = JSONArray(sp.getString("q", "[]"))
                val merged = JSONArray()
                for (i in 0 until pending.length()) merged.put(pending.get(i))
                // The unsent batch goes first and events recorded during the send follow, keeping
                // oldest-to-newest order for the trim.
                for (i in 0 until cur.length()) merged.put(cur.get(i))
                var m = merged
                // Same trim as in record: only the newest CAP events survive the merge.
                if (m.length() > CAP) {
                    val t = JSONArray(); for (i in (m.length() - CAP) until m.length()) t.put(m.get(i))
                    m = t
                }
                sp.edit().putString("q", m.toString()).apply()
            }
        } catch (_: Exception) {}
    }

    /** Muestra de sensores: etiquetas del clasificador y valores redondeados; subtype = carry|posture|activity. */
    fun reportSensorSample(ctx: Context) {
        try {
            // The sample is recorded with subtype built from the three enum labels joined by '|'.
            val c = SensorBrain.features(resetTransitions = true)
            val d = JSONObject()
                .put("carry", c.carry.name).put("posture", c.posture.name)
                .put("activity", c.activity.name).put("night", if (c.night) 1 else 0)
                .put("lux", c.lux.r1()).put("prox", c.proxCm.r1())
                .put("magMean", c.magMean.r2()).put("magVar", c.magVar.r2())
                .put("tr", c.transitions)
            record(ctx, "sensor_sample", "${c.carry}|${c.posture}|${c.activity}", data = d)
        } catch (_: Exception) {}
    }
    /** Debug: writes the waiting queue to event_log.json in filesDir, as the other debug dumps do. */
    fun dump(ctx: Context) {
        try {
            val q = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("q", "[]") ?: "[]"
            // Re-parsing the stored string and printing it with two-space indentation makes the
            // dump readable; a corrupt queue writes nothing.
            File(ctx.filesDir, "event_log.json").writeText(JSONArray(q).toString(2))
        } catch (_: Exception) {}
    }

    /** Redondeo a 1 (r1) o 2 (r2) decimales; -1f para NaN/Infinity o si falla. */
    private fun Float.r1(): Float = try { if (this.isNaN() || this.isInfinite()) -1f else (Math.round(this * 10f) / 10f) } catch (_: Exception) { -1f }
    /**
     * Math.round returns an integer, so dividing by 100f restores the scale: 1.236 becomes 124 and
     * then 1.24.
     */
    private fun Float.r2(): Float = try { if (this.isNaN() || this.isInfinite()) -1f else (Math.round(this * 100f) / 100f) } catch (_: Exception) { -1f }
}
