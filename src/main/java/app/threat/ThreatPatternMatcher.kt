/*
 * Flags messages that match rules read from the bundled threat_patterns.json asset. The
 * constructor loads the scores, the veto patterns, an optional coercion pattern and the rule list.
 * detect normalizes a message, drops it if any veto matches, then reports the best matching rule
 * as a DetectionResult. instance() hands out one shared matcher.
 */
package app.threat

import android.content.Context
import android.util.Log
import com.welrelix.shield.detection.FraudPatternMatcher.DetectionResult
import java.text.Normalizer
import java.util.regex.Pattern
import org.json.JSONObject

class ThreatPatternMatcher(context: Context) {

    private val entries = ArrayList<ThreatEntry>()
    private val vetoes = ArrayList<Pattern>()
    private var coercionPattern: Pattern? = null
    private var criticalScore = 90
    private var highScore = 72

    init {
        // Any exception here stops loading but keeps what was already added. An entry without "id"
        // ends the loop, and the entries after it are lost. A missing "_meta" leaves no entries at
        // all, so detect always returns null.
        try {
            val json = context.assets.open("threat_patterns.json").bufferedReader().use { it.readText() }
            val root = JSONObject(json)

            val meta = root.getJSONObject("_meta")
            val sev = meta.optJSONObject("severity_risk")
            if (sev != null) {
                criticalScore = sev.optInt("critical", 90)
                highScore = sev.optInt("high", 72)
            }
            val vOb = meta.optJSONObject("vetoes")
            if (vOb != null) {
                val keys = vOb.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    try { vetoes.add(Pattern.compile(vOb.getString(k), Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)) }
                    catch (e: Exception) { /* skip */ }
                }
            }
            // optString gives "" for an absent key, so a missing or blank coercion value leaves
            // coercionPattern null.
            val cs = meta.optString("coercion").takeIf { !it.isNullOrBlank() }
            if (cs != null) {
                try { coercionPattern = Pattern.compile(cs, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE) }
                catch (e: Exception) { /* skip */ }
            }

            val arr = root.getJSONArray("entries")
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // A bad regex skips only its own entry, and the failure is logged with that
                // entry's id.
                val p = try {
                    Pattern.compile(obj.getString("regex"), Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
                } catch (e: Exception) {
                    Log.e("ArgosThreat", "compile fail [${obj.optString("id")}]: ${e.message}")
                    null
                }
                if (p != null) {
                    entries.add(ThreatEntry(
                        id = obj.getString("id"),
                        category = obj.getString("category"),
                        severity = obj.getString("severity"),
                        tier = obj.optString("tier", "B"),
                        needsCoercion = obj.optBoolean("needs_coercion", false),
                        regex = p
                    ))
                }
            }
        } catch (e: Exception) {
            Log.e("ArgosThreat", "Failed to load threat patterns", e)
        }
    }

    fun detect(message: String, senderLabel: String?): DetectionResult? {
        if (message.isBlank() || entries.isEmpty()) return null
        return try {
            val norm = normalize(message)
            // vetoes first
            for (v in vetoes) { if (v.matcher(norm).find()) return null }
            // With no coercion pattern, coercion counts as present, so needs_coercion entries are
            // never filtered out.
            val hasCoercion = coercionPattern?.matcher(norm)?.find() ?: true
            // highest severity wins; prefer critical
            var best: ThreatEntry? = null
            for (e in entries) {
                if (!e.regex.matcher(norm).find()) continue
                if (!(e.tier == "A" || !e.needsCoercion || hasCoercion)) continue   // entries needing coercion count only with a coercion match, unless tier A
                // The first match is kept and is replaced only by a later critical entry while it
                // is not critical itself. For matches [high h1, critical c1, critical c2] the
                // result is c1.
                if (best == null || (e.severity == "critical" && best.severity != "critical")) best = e
            }
            val m = best ?: return null
            DetectionResult(
                m.id,
                m.category,
                m.severity,
                if (m.severity == "critical") criticalScore else highScore,
                senderLabel,
                0,
                false
            )
        } catch (e: Exception) { null }
    }

    companion object {
        @JvmStatic
        fun normalize(s: String): String {
            var x = s
            // NFD splits accented letters into a base letter plus combining marks, which the next
            // line strips, so "Café" becomes "cafe".
            x = Normalizer.normalize(x, Normalizer.Form.NFD)
            x = x.replace(Pattern.compile("\\p{M}").toRegex(), "")
            // Runs of whitespace collapse to one space before the trim, so "A \n  b " becomes "a
            // b".
            x = x.replace("\\s+".toRegex(), " ").trim().lowercase()
            return x
        }

        @Volatile private var _instance: ThreatPatternMatcher? = null
        fun instance(ctx: Context): ThreatPatternMatcher {
            // Double-checked locking on the volatile field. The first caller's context builds the
            // matcher, and later contexts are ignored. applicationContext keeps the matcher from
            // holding on to an Activity.
            return _instance ?: synchronized(this) {
                _instance ?: ThreatPatternMatcher(ctx.applicationContext).also { _instance = it }
            }
        }
    }
}
