/*
 * Verdict for a shortened link; the defaults give every instance the same reason, severity 60 and
 * source.
 */
package app.threat

data class UrlSuspicious(
    val reason: String = "קישור מקוצר, לא ניתן לדעת לאן הוא מוביל",
    val severity: Int = 60,
    val source: String = "url_shortener"
) : UrlVerdict() {
    override fun toString(): String =
        "Suspicious(reason=$reason, severity=$severity, source=$source)"
}
