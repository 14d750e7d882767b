package com.welrelix.shield.services

import android.content.Context
import android.util.Log
import com.welrelix.shield.detection.FraudPatternMatcher.DetectionResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cola offline de incidentes para envío diferido al backend.
 *
 * Los incidentes se encolan aquí en SharedPreferences y se recuperan con [drain].
 */
object IncidentQueue {
    private const val PREFS = "argos_incident_queue"
    private const val KEY_QUEUE = "queue"
    /**
     * Entries beyond 100 are dropped from the front, which is the oldest position.
     */
    private const val MAX_QUEUE_SIZE = 100

    @Synchronized
    fun enqueue(context: Context, source: String, sender: String?, result: DetectionResult, rawText: String) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A missing key reads as an empty array.
            val raw = prefs.getString(KEY_QUEUE, "[]") ?: "[]"
            val arr = JSONArray(raw)

            val entry = JSONObject().apply {
                put("timestamp", System.currentTimeMillis())
                put("source", source)
                // A null sender is stored as "unknown", so the field is always present.
                put("sender", sender ?: "unknown")
                put("pattern_id", result.patternId)
                put("category", result.category)
                put("severity", result.severity)
                put("risk_score", result.riskScore)
                // Only the first 60 characters of the text are kept.
                put("preview", rawText.take(60))
            }
            arr.put(entry)

            // Limitar cola
            while (arr.length() > MAX_QUEUE_SIZE) {
                // JSONArray.remove needs API 19. Removing index 0 repeatedly discards the oldest
                // entries until 100 remain.
                arr.remove(0)
            }

            // apply() writes asynchronously, but the in-memory value changes at once. enqueue,
            // putEntry, drain and requeue each read, modify and write the whole array, so they
            // are synchronized and never overwrite each other's change.
            prefs.edit().putString(KEY_QUEUE, arr.toString()).apply()
        } catch (e: Exception) {
            Log.e("ArgosQueue", "Failed to enqueue", e)
        }
    }

    /** Encola una entrada ya construida, tal cual. */
    fun enqueueRaw(context: Context, entry: JSONObject) {
        try {
            putEntry(context, entry)
        } catch (e: Exception) {
            Log.e("ArgosQueue", "Failed enqueueRaw", e)
        }
    }

    /**
     * Encola una alerta de familia como incidente con source="family_alert";
     * FALL, OVERHEAT y THEFT son críticas, el resto de severidad alta.
     */
    fun enqueueAlert(context: Context, kind: String, detail: String?, offline: Boolean = false) {
        try {
            // kind is compared case-sensitively, so "fall" is stored as high, not critical.
            val isCritical = kind == "FALL" || kind == "OVERHEAT" || kind == "THEFT"
            val entry = JSONObject().apply {
                // The incident type is lowercased, so "FALL" becomes "family_alert_fall".
                put("incident_type", "family_alert_${kind.lowercase()}")
                put("severity", if (isCritical) "critical" else "high")
                put("source", "family_alert")
                // risk_score is fixed at 90 whatever the kind.
                put("risk_score", 90)
                put("message_preview", if (detail.isNullOrBlank()) kind else "$kind ($detail)")
                // Origen: "offline_fallback" cuando se encola como respaldo
                // offline; "alert" en el camino normal.
                put("metadata", JSONObject().apply {
                    put("origin", if (offline) "offline_fallback" else "alert")
                    put("queued_at", System.currentTimeMillis())
                })
            }
            putEntry(context, entry)
        } catch (e: Exception) {
            Log.e("ArgosQueue", "Failed to enqueue alert", e)
        }
    }

    /**
     * This returns every entry and empties the queue. Callers hand failures back through requeue,
     * otherwise those entries are gone. A corrupt stored array returns an empty list and leaves
     * the data untouched.
     */
    @Synchronized
    fun drain(context: Context): List<JSONObject> {
        return try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val raw = prefs.getString(KEY_QUEUE, "[]") ?: "[]"
            val arr = JSONArray(raw)
            val entries = mutableListOf<JSONObject>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws on a non-object element, which discards the whole drain via
                // the catch.
                entries.add(arr.getJSONObject(i))
            }
            prefs.edit().putString(KEY_QUEUE, "[]").apply()
            entries
        } catch (e: Exception) {
            Log.e("ArgosQueue", "Failed to drain", e)
            emptyList()
        }
    }

    /** Re-queue entries that failed to send (prepend to existing queue). */
    @Synchronized
    fun requeue(context: Context, items: List<JSONObject>) {
        if (items.isEmpty()) return
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val raw = prefs.getString(KEY_QUEUE, "[]") ?: "[]"
            val existing = JSONArray(raw)
            val merged = JSONArray()
            // Requeued items go before the existing ones so they are sent first next time.
            items.forEach { merged.put(it) }
            for (i in 0 until existing.length()) merged.put(existing.getJSONObject(i))
            while (merged.length() > MAX_QUEUE_SIZE) merged.remove(0)
            prefs.edit().putString(KEY_QUEUE, merged.toString()).apply()
        } catch (e: Exception) {
            Log.e("ArgosQueue", "Failed to requeue", e)
        }
    }

    /**
     * Exceptions propagate to the caller. enqueueRaw and enqueueAlert catch them.
     */
    @Synchronized
    private fun putEntry(context: Context, entry: JSONObject) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = JSONArray(prefs.getString(KEY_QUEUE, "[]") ?: "[]")
        arr.put(entry)
        while (arr.length() > MAX_QUEUE_SIZE) arr.remove(0)
        prefs.edit().putString(KEY_QUEUE, arr.toString()).apply()
    }

    fun size(context: Context): Int {
        return try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val arr = JSONArray(prefs.getString(KEY_QUEUE, "[]") ?: "[]")
            arr.length()
        } catch (_: Exception) {
            // An unreadable queue reports 0 rather than throwing.
            0
        }
    }
}
