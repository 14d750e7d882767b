/*
 * Classifies one URL by its host, trying rules in a fixed order where the first hit wins. The
 * order is risky top-level domain, IPv4-shaped address, brand whitelist or lookalike, phishing
 * list, shortener, and otherwise safe. The phishing list is read once from an asset when the
 * checker is built. extractUrls is a static helper that pulls URL-like text out of a message.
 */
package app.threat

import android.content.Context
import java.util.regex.Pattern
import kotlin.jvm.Volatile

class UrlSafetyChecker(private val context: Context) {

    /**
     * Only the text after the last dot is compared, so "pay.example.tk" is caught by "tk".
     */
    private val riskyTlds = setOf(
        "tk", "ml", "ga", "cf", "gq", "pw", "top", "click", "xyz",
        "icu", "live", "online", "site", "buzz", "link", "cyou", "rest"
    )

    /**
     * mapOf keeps this order, and check returns at the first entry that whitelists or flags a
     * host.
     */
    private val brandKeywords = mapOf(
        "leumi.co.il" to listOf("leumi"),
        "bankhapoalim.co.il" to listOf("poalim", "hapoalim"),
        "mizrahi-tefahot.co.il" to listOf("mizrahi", "tefahot"),
        "discountbank.co.il" to listOf("discountbank"),
        "fibi.co.il" to listOf("fibibank", "fibi-"),
        "isracard.co.il" to listOf("isracard"),
        "cal-online.co.il" to listOf("cal-online"),
        "max.co.il" to listOf("max-card"),
        "bit.ly" to listOf("bit-"),
        "post.gov.il" to listOf("post-israel", "doar"),
        "btl.gov.il" to listOf("btl-", "biton-leumi"),
        "gov.il" to listOf("gov-il", "israel-gov"),
        "clalit.co.il" to listOf("clalit"),
        "maccabi4u.co.il" to listOf("maccabi"),
        "paybox.co.il" to listOf("paybox"),
        "google.com" to listOf("google-")
    )

    private val phishingDomains = mutableSetOf<String>()

    companion object {
        @Volatile
        private var instance: UrlSafetyChecker? = null

        fun getInstance(context: Context): UrlSafetyChecker =
            instance ?: synchronized(this) {
                instance ?: UrlSafetyChecker(context).also { instance = it }
            }

        fun extractUrls(text: String): List<String> {
            // The pattern needs at least one dot between labels. Any path runs to the next
            // whitespace, so punctuation after a path stays in the match.
            val pattern = Pattern.compile(
                "(https?://)?(www\\.)?[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+(/[^\\s]*)?",
                Pattern.CASE_INSENSITIVE
            )
            val urls = mutableListOf<String>()
            val matcher = pattern.matcher(text)
            while (matcher.find()) {
                urls.add(matcher.group())
            }
            return urls
        }
    }

    init {

        try {
            // Lines are trimmed and lowercased, and blank lines and lines starting with "#" are
            // skipped. A missing asset only logs a warning and leaves the set empty.
            context.assets.open("phishing_domains.txt")
                .bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        val clean = line.trim().lowercase()
                        if (clean.isNotEmpty() && !clean.startsWith("#")) {
                            phishingDomains.add(clean)
                        }
                    }
                }
        } catch (e: Exception) {
            android.util.Log.w("ArgosLink", "No bundled phishing_domains.txt: ${e.message}")
        }
    }

    fun check(url: String): UrlVerdict {
        val clean = url.trim().lowercase()

        val domain = try {
            // A scheme is added so that "example.com/a" parses with host "example.com". Text that
            // cannot be parsed, or that has no host, gives UrlUnknown.
            val withScheme = if (clean.contains("://")) clean else "http://$clean"
            val parsed = java.net.URI(withScheme)
            parsed.host?.lowercase()
        } catch (_: Exception) {
            null
        } ?: return UrlUnknown()

        val tld = domain.substringAfterLast('.')
        if (tld in riskyTlds) {
            return UrlDangerous(
                reason = "סיומת חשודה ($tld), מקור חינמי שמשמש בעיקר להונאות",
                severity = 80,
                source = "tld_blacklist"
            )
        }

        val ipRegex = Pattern.compile("^[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+$")
        if (ipRegex.matcher(domain).matches()) {
            return UrlDangerous(
                reason = "הקישור מכוון לכתובת IP ישירה במקום שם דומיין",
                severity = 75,
                source = "ip_direct"
            )
        }

        val shorteners = setOf(
            "bit.ly", "tinyurl.com", "goo.gl", "t.co",
            "ow.ly", "is.gd", "short.link"
        )
        // A shortener host is never whitelisted, so bit.ly reaches the shortener rule below.
        for ((officialDomain, keywords) in brandKeywords) {
            // The official domain or any subdomain of it is whitelisted.
            if ((domain == officialDomain || domain.endsWith(".$officialDomain")) && domain !in shorteners) {
                return UrlSafe(reason = "דומיין מוכר ולגיטימי", source = "whitelist")
            }

            for (kw in keywords) {
                // A host that contains a keyword anywhere is flagged, even one unrelated to the
                // brand, unless it is the official domain or a subdomain of it.
                if (domain.contains(kw) && domain != officialDomain &&
                    !domain.endsWith(".$officialDomain")) {
                    return UrlDangerous(
                        reason = "מתחזה ל-$officialDomain (typosquatting)",
                        severity = 95,
                        source = "typosquatting"
                    )
                }
            }
        }

        // Only an exact host match is found here, so a subdomain of a listed host is missed.
        if (domain in phishingDomains) {
            return UrlDangerous(
                reason = "נמצא ברשימת אתרי פישינג מאומתים",
                severity = 99,
                source = "phishtank_cache"
            )
        }

        if (domain in shorteners) {
            return UrlSuspicious()
        }

        return UrlSafe(reason = "לא נמצאו דגלים אדומים", source = "default")
    }
}
