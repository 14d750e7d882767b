/*
 * Scores a message for fraud by adding four parts: the best weighted keyword-pattern match, a
 * fixed amount per red-flag phrase, a link score and an emoji score. The constructor fills the
 * lists once from the JSON text that OtaUpdateManager returns, and detect only reads them
 * afterwards. Each URL that UrlSafetyChecker.extractUrls finds is judged by the shared
 * UrlSafetyChecker. A dangerous URL can yield a result even when no keyword pattern qualified.
 * Callers obtain the single shared instance through getInstance.
 */
package app.threat

import android.content.Context
import com.welrelix.shield.detection.FraudPatternMatcher
import com.welrelix.shield.services.OtaUpdateManager
import java.util.regex.Pattern
import java.text.Normalizer
import org.json.JSONObject
import kotlin.jvm.Volatile

/**
 * Scores a message from keyword patterns, red flags, link checks and emoji count, all loaded from
 * the active pattern set (a downloaded OTA update, else the bundled JSON asset).
 */
class FraudDetectors(private val context: Context) {

    /**
     * Only the constructor fills these lists. If parsing fails partway, they keep whatever was
     * read before the failure, so the later lists may stay empty.
     */
    private val patterns = mutableListOf<FraudPatternMatcher.FraudPattern>()
    private val redFlags = mutableListOf<String>()
    private val trustedDomains = mutableListOf<String>()
    private val suspiciousPatterns = mutableListOf<Pattern>()

    companion object {
        @Volatile
        private var instance: FraudDetectors? = null

        // Uses double-checked locking over the volatile field. The Context passed on the first
        // call is the one every later caller shares.
        fun getInstance(context: Context): FraudDetectors =
            instance ?: synchronized(this) {
                instance ?: FraudDetectors(context).also { instance = it }
            }
    }

    init {
        try {
            // Any missing key, wrong type or invalid regex throws and is caught at the end, so the
            // detector is still built but with fewer patterns or none.
            val json = OtaUpdateManager(context).getActivePatterns()

            val root = JSONObject(json)

            val categories = root.getJSONArray("categories")
            for (i in 0 until categories.length()) {
                val cat = categories.getJSONObject(i)
                val categoryId = cat.getString("id")
                val severity = cat.getString("severity")
                val patternsArray = cat.getJSONArray("patterns")
                for (j in 0 until patternsArray.length()) {
                    val p = patternsArray.getJSONObject(j)
                    val keywords = mutableListOf<String>()
                    val kw = p.getJSONArray("keywords")
                    for (k in 0 until kw.length()) {
                        keywords.add(kw.getString(k))
                    }
                    patterns.add(
                        FraudPatternMatcher.FraudPattern(
                            id = p.getString("id"),
                            category = categoryId,
                            severity = severity,
                            keywords = keywords,
                            riskScore = p.getInt("risk_score")
                        )
                    )
                }
            }

            val redFlagArray = root.getJSONObject("general_red_flags")
                .getJSONArray("patterns")
            for (i in 0 until redFlagArray.length()) {
                redFlags.add(redFlagArray.getString(i))
            }

            val domainsArray = root.getJSONObject("trusted_domains")
                .getJSONArray("domains")
            for (i in 0 until domainsArray.length()) {
                trustedDomains.add(domainsArray.getString(i))
            }

            val suspPatterns = root.getJSONObject("suspicious_link_patterns")
                .getJSONArray("patterns")
            for (i in 0 until suspPatterns.length()) {
                // These are compiled without flags, so they are case-sensitive, and detect runs
                // them on the raw message rather than the normalized one.
                suspiciousPatterns.add(
                    Pattern.compile(suspPatterns.getString(i))
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("ArgosMatcher", "Failed to load patterns", e)
        }
    }

    fun detect(message: String, source: String?): FraudPatternMatcher.DetectionResult? {
        if (message.isBlank()) return null

        // Keywords and red flags are normalized the same way on each call, so matching ignores
        // case, marks and spacing.
        val normalized = normalizeHebrew(message)
        var bestMatch: Pair<FraudPatternMatcher.FraudPattern, Int>? = null
        var maxScore = 0

        for (pattern in patterns) {
            val matchedKeywords = pattern.keywords.count { kw ->
                normalized.contains(normalizeHebrew(kw), ignoreCase = false)
            }

            // A pattern counts with two hits, or with one hit on a short keyword list
            if (matchedKeywords >= 2 || (matchedKeywords == 1 && pattern.keywords.size <= 3)) {
                // This is the integer percentage of the keyword list that was found. For example,
                // 2 of 4 keywords gives 50, so riskScore 80 weighs 40. A pattern with no keywords
                // never gets here, so the divisor is never zero.
                val matchRatio = matchedKeywords * 100 / pattern.keywords.size
                val weightedScore = (pattern.riskScore * matchRatio) / 100

                // The comparison is strict, so on a tie the earlier pattern in load order wins.
                if (weightedScore > maxScore) {
                    maxScore = weightedScore
                    bestMatch = pattern to weightedScore
                }
            }
        }

        val redFlagCount = redFlags.count { flag ->
            normalized.contains(normalizeHebrew(flag), ignoreCase = false)
        }
        val redFlagScore = redFlagCount * 5

        val hasSuspiciousLink = suspiciousPatterns.any { it.matcher(message).find() }
        val linkScore = if (hasSuspiciousLink) 15 else 0

        val safetyChecker = UrlSafetyChecker.getInstance(context)
        val urls = UrlSafetyChecker.extractUrls(message)
        // The link score is the highest of the pattern-based and the per-URL scores
        var dangerousLinkScore = linkScore
        var linkVerdict: UrlDangerous? = null

        for (url in urls) {
            val verdict = safetyChecker.check(url)
            when (verdict) {
                is UrlDangerous -> {
                    // This adds half the severity, using integer division, so 95 becomes 47.
                    // linkVerdict ends as the last dangerous URL in message order, not the most
                    // severe one.
                    dangerousLinkScore = maxOf(dangerousLinkScore, verdict.severity / 2)
                    linkVerdict = verdict
                }
                is UrlSuspicious -> {
                    dangerousLinkScore = maxOf(dangerousLinkScore, 20)
                }
                else -> {}
            }
        }

        // Each occurrence counts, so three copies of one symbol reach the top tier.
        val emojiCount = "[‼⚠⏰✅✨🔥💰🎉🎁🚨💫⭐🔔📢]".toRegex()
            .findAll(message).count()
        val emojiScore = when {
            emojiCount >= 3 -> 20
            emojiCount >= 2 -> 12
            emojiCount >= 1 -> 5
            else -> 0
        }

        // For example, weighted 26 plus one red flag (5) plus one shortened link (20) gives 51.
        val finalScore = minOf(
            100,
            maxScore + redFlagScore + dangerousLinkScore + emojiScore
        )

        // A dangerous URL with no qualifying pattern is reported alone, and its own severity is
        // the risk score instead of finalScore. An IP-address link (75) is rated "high" and a
        // lookalike (95) is rated "critical".
        if (linkVerdict != null && bestMatch == null) {
            val severity = linkVerdict.severity
            return FraudPatternMatcher.DetectionResult(
                patternId = "link_only_${linkVerdict.source}",
                category = "dangerous_link",
                severity = if (severity >= 80) "critical" else "high",
                riskScore = severity,
                sender = source,
                redFlagCount = redFlagCount,
                hasSuspiciousLink = true
            )
        }

        // When a pattern qualifies, the threshold of 40 still applies. A dangerous URL only adds
        // its halved severity.
        if (finalScore >= 40 && bestMatch != null) {
            val (pattern, _) = bestMatch
            return FraudPatternMatcher.DetectionResult(
                patternId = pattern.id,
                category = pattern.category,
                severity = pattern.severity,
                riskScore = finalScore,
                sender = source,
                redFlagCount = redFlagCount,
                hasSuspiciousLink = hasSuspiciousLink
            )
        }

        return null
    }

    /**
     * NFD splits accented letters and pointed Hebrew letters into a base plus marks, and \p{M}
     * drops the marks, so "Café" becomes "cafe". Runs of whitespace collapse to one space.
     */
    private fun normalizeHebrew(s: String): String {
        return Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Pattern.compile("\\p{M}").toRegex(), "")
            .replace(Pattern.compile("\\s+").toRegex(), " ")
            .trim()
            .lowercase()
    }
}
