/*
 * Holds one explanation result: level, text, scam flag and engine name.
 */
package app.threat

data class Explanation(val level: String, val text: String, val scam: Boolean, val engine: String)
