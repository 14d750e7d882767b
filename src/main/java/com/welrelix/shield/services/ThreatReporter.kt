package com.welrelix.shield.services

import android.content.Context
import android.util.Log
import app.api.EventLogger
import com.welrelix.shield.detection.FraudPatternMatcher.DetectionResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Puts every report into [IncidentQueue], which the heartbeat delivers to the backend; fraud
 * detections also go to EventLogger.reportFraudDecision.
 */
object ThreatReporter {

    /** A detection from [source] (e.g. "sms"), reported off the caller's thread. */
    @JvmStatic
    fun report(ctx: Context, source: String, sender: String?, result: DetectionResult, rawText: String) {
        Thread(ThreatReportTask(ctx, sender, source, result, rawText)).start()
    }

    /** One detection; userId is the sender it is about, note the message text. */
    @JvmStatic
    fun reportDetection(ctx: Context, userId: String?, source: String, result: DetectionResult, note: String?) {
        IncidentQueue.enqueue(ctx, source, userId, result, note ?: "")
        EventLogger.reportFraudDecision(ctx, source, true, result.riskScore, result.category,
            InactivityMonitor.getLanguage(ctx))
    }

    /** Each DetectionResult in [results] as its own report. */
    @JvmStatic
    fun reportDetections(ctx: Context, userId: String?, results: List<*>, source: String, note: String?) {
        for (r in results) {
            if (r is DetectionResult) reportDetection(ctx, userId, source, r, note)
        }
    }

    /** A family alert that was sent (FALL, THEFT, OVERHEAT, ...). */
    @JvmStatic
    fun reportAlert(ctx: Context, kind: String, detail: String?) {
        IncidentQueue.enqueueAlert(ctx, kind, detail)
    }

    /** A fresh location fix. */
    @JvmStatic
    fun reportLocation(ctx: Context, lat: Double, lon: Double) {
        IncidentQueue.enqueueRaw(ctx, incident("location_fix", "high", "location", "$lat,$lon",
            JSONObject().put("lat", lat).put("lon", lon)))
    }

    /** Dangerous battery heat, in °C. */
    @JvmStatic
    fun reportOverheat(ctx: Context, tempC: Int) {
        IncidentQueue.enqueueRaw(ctx, incident("device_overheat", "critical", "device_health", "$tempC°C",
            JSONObject().put("temp_c", tempC)))
    }

    /** Last-gasp capture: every provider's cached fix, the current place and the network state. */
    @JvmStatic
    fun reportLastGasp(ctx: Context, reason: String, all: List<EmergencyLocator.LocSource>, place: String?, net: String) {
        try {
            val fixes = JSONArray()
            for (s in all) {
                fixes.put(JSONObject().put("source", s.source).put("lat", s.lat).put("lon", s.lon)
                    .put("accuracy_m", s.accuracyM.toDouble()).put("age_ms", s.ageMs))
            }
            val meta = JSONObject().put("reason", reason).put("place", place ?: JSONObject.NULL)
                .put("network", net).put("fixes", fixes)
            IncidentQueue.enqueueRaw(ctx, incident("last_gasp", "critical", "last_gasp", place ?: reason, meta))
        } catch (e: Exception) {
            Log.e("ArgosReport", "last gasp report failed", e)
        }
    }

    /** An incident in the shape IncidentQueue.enqueueAlert uses. */
    private fun incident(type: String, severity: String, source: String, preview: String, meta: JSONObject): JSONObject =
        JSONObject()
            .put("incident_type", type)
            .put("severity", severity)
            .put("source", source)
            .put("risk_score", if (severity == "critical") 90 else 72)
            .put("message_preview", preview)
            .put("metadata", meta.put("queued_at", System.currentTimeMillis()))
}
