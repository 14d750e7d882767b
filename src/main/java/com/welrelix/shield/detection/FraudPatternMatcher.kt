package com.welrelix.shield.detection

import android.content.Context

/**
 * Rule-based fraud pattern matcher, shared as a process-wide singleton.
 */
class FraudPatternMatcher(context: Context) {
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
    }
    data class FraudPattern(val id: String, val category: String, val severity: String, val keywords: List<String>, val riskScore: Int)
    data class DetectionResult(val patternId: String, val category: String, val severity: String, val riskScore: Int, val sender: String?, val redFlagCount: Int, val hasSuspiciousLink: Boolean)
}
