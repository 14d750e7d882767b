/*
 * Verdict for a URL that is whitelisted or that no rule flagged.
 */
package app.threat

data class UrlSafe(
    val reason: String,
    val source: String
) : UrlVerdict() {
    override fun toString(): String = "Safe(reason=$reason, source=$source)"
}
