/*
 * Counts how often each bucketed placement value is seen and turns frequent ones into a dampening
 * amount. observePlacement increments a per-signature counter kept as a JSON object string in
 * preferences. dampenFor reads that counter back, and summary counts the signatures that have
 * reached the learning threshold. signatureOf produces the keys that both sides must share.
 */
package com.welrelix.shield.services

import android.content.Context

import org.json.JSONObject

object RoutineLearner {

    private const val PREFS = "argos_routine_learn"
    private const val KEY_PLACEMENTS = "placement_signatures"

    private const val MAX_SIGNATURES = 24
    private const val MAX_COUNT = 999   // hard cap per signature (bound growth)
    private const val LEARN_MIN = 4     // count at which a signature starts to matter
    private const val MAX_DAMP = 30     // upper bound for the returned dampening

    // Buckets the value into steps of 2
    fun signatureOf(f: Float): String {
        // Division truncates toward zero: 7.9 gives 3.95, then 3, then "p6"; -1.9 and 1.9 both
        // land in "p0".
        val bucket = ((f / 2f).toInt() * 2)
        return "p" + bucket
    }

    fun dampenFor(context: Context, sig: String): Int {
        return try {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PLACEMENTS, "{}") ?: "{}"
            val count = JSONObject(raw).optInt(sig, 0)
            // Three points per observation once the threshold is reached: count 4 gives 12, count
            // 10 gives 30 and anything higher stays at 30; counts below 4 give 0.
            if (count >= LEARN_MIN) minOf(count * 3, MAX_DAMP) else 0
        } catch (_: Exception) { 0 }
    }

    fun observePlacement(context: Context, sig: String) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val map = JSONObject(prefs.getString(KEY_PLACEMENTS, "{}") ?: "{}")
            val cur = map.optInt(sig, 0)
            // A signature at the cap is no longer counted, and nothing is written.
            if (cur >= MAX_COUNT) return
            // A new signature arriving when the map already holds 24 evicts the entry with the
            // lowest count. On ties, the first key the iterator yields is removed.
            if (!map.has(sig) && map.length() >= MAX_SIGNATURES) {
                var lowestKey: String? = null
                var lowest = Int.MAX_VALUE
                val keys = map.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = map.optInt(k, 0)
                    if (v < lowest) { lowest = v; lowestKey = k }
                }
                lowestKey?.let { map.remove(it) }
            }
            // A missing signature starts from 0, so its first observation stores 1.
            map.put(sig, cur + 1)
            prefs.edit().putString(KEY_PLACEMENTS, map.toString()).apply()
        } catch (_: Exception) {}
    }

    fun reset(ctx: Context) {
        try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_PLACEMENTS).apply() } catch (_: Exception) {}
    }

    fun summary(context: Context): String {
        return try {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PLACEMENTS, "{}") ?: "{}"
            val map = JSONObject(raw)
            var learned = 0
            val keys = map.keys()
            while (keys.hasNext()) {
                // Counts use the same threshold as dampenFor, so a signature counts here exactly
                // when it gives a non-zero dampening.
                if (map.optInt(keys.next(), 0) >= LEARN_MIN) learned++
            }
            "דפוסי הנחה שנלמדו: $learned"
        } catch (_: Exception) { "דפוסי הנחה שנלמדו: 0" }
    }
}
