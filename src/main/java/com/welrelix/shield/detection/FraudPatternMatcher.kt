package com.welrelix.shield.detection

import android.content.Context
import app.threat.AiClient
import app.threat.FraudDetectors
import app.threat.ThreatPatternMatcher
import com.welrelix.shield.services.InactivityMonitor

/**
 * Rule-based fraud pattern matcher, shared as a process-wide singleton.
 */
class FraudPatternMatcher(context: Context) {
    private val threats = ThreatPatternMatcher(context)
    private val detectors = FraudDetectors(context)

    companion object {
        private var instance: FraudPatternMatcher? = null

        /**
         * This uses double-checked creation. The applicationContext is kept rather than the
         * caller's context, so an Activity is not retained.
         */
        fun getInstance(context: Context): FraudPatternMatcher =
            instance ?: synchronized(this) {
                instance ?: FraudPatternMatcher(context.applicationContext).also { instance = it }
            }
        /**
         * This drops the singleton. The next getInstance builds a fresh matcher.
         */
        fun releaseCache() = synchronized(this) { instance = null }

        /**
         * The local verdict of [analyze]; a borderline one (not critical, score under 70) gets a
         * cloud second opinion from AiClient, only with cloud-AI consent. The cloud can only raise
         * the score to 70, never clear a local detection.
         */
        @JvmStatic
        fun detect(ctx: Context, text: String, sender: String?): DetectionResult? {
            val local = getInstance(ctx).analyze(text, sender) ?: return null
            if (local.severity == "critical" || local.riskScore >= 70) return local
            if (!InactivityMonitor.isCloudAiConsent(ctx)) return local
            val link = if (local.hasSuspiciousLink) "suspicious" else "none"
            val ai = AiClient.explain(text, link, InactivityMonitor.getLanguage(ctx))
            return if (ai != null && ai.scam) local.copy(riskScore = 70) else local
        }
    }

    /**
     * Local detection only: the threat regexes (ThreatPatternMatcher) and the keyword scoring
     * (FraudDetectors); the higher-scoring result wins, null when neither matches.
     */
    fun analyze(text: String, sender: String?): DetectionResult? {
        val threat = threats.detect(text, sender)
        val fraud = detectors.detect(text, sender)
        return listOfNotNull(threat, fraud).maxByOrNull { it.riskScore }
    }

    data class FraudPattern(val id: String, val category: String, val severity: String, val keywords: List<String>, val riskScore: Int)
    data class DetectionResult(val patternId: String, val category: String, val severity: String, val riskScore: Int, val sender: String?, val redFlagCount: Int, val hasSuspiciousLink: Boolean)
}
