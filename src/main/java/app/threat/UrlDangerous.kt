/*
 * Verdict for a harmful URL, carrying a reason, severity and rule name.
 */
package app.threat

data class UrlDangerous(
    val reason: String,
    val severity: Int,
    val source: String
) : UrlVerdict() {
    override fun toString(): String =
        "Dangerous(reason=$reason, severity=$severity, source=$source)"
}
