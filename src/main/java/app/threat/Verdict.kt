/*
 * Holds one scan verdict: scam flag, score, category, reason and engine.
 */
package app.threat

data class Verdict(val scam: Boolean, val score: Int, val category: String, val reason: String, val engine: String)
