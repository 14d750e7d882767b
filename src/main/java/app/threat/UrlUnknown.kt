/*
 * Verdict returned when no host can be parsed from the URL text.
 */
package app.threat

data class UrlUnknown(
    val reason: String = "Cannot parse URL"
) : UrlVerdict() {
    override fun toString(): String = "Unknown(reason=$reason)"
}
