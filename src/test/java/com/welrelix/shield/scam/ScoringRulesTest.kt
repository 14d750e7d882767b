package com.welrelix.shield.scam

import app.threat.FraudDetectors
import app.threat.ThreatPatternMatcher
import app.threat.UrlDangerous
import app.threat.UrlSafe
import app.threat.UrlSafetyChecker
import app.threat.UrlSuspicious
import app.threat.UrlUnknown
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The scoring rules of FraudDetectors, ThreatPatternMatcher and UrlSafetyChecker over the bundled assets. */
@RunWith(RobolectricTestRunner::class)
class ScoringRulesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun keywordRatioRedFlagsEmojiAndLinksAddUp() {
        val d = FraudDetectors(app)
        val prize = "זכית בהגרלה"                        // 2 of 5 keywords: 75 * 40 / 100 = 30
        assertNull(d.detect(prize, "s"))                // under 40
        val flagged = d.detect("$prize דחוף, השב מיד", "s")!!   // + 2 red flags
        // 30 plus 5 for each of the 2 red flags reaches the 40 threshold.
        assertEquals(listOf(40, 2), listOf(flagged.riskScore, flagged.redFlagCount))
        assertEquals("he_prize_won", flagged.patternId)
        // Emoji add on a rising scale: one gives 40 + 5 = 45, two 40 + 12 = 52, four 40 + 20 = 60.
        assertEquals(45, d.detect("$prize דחוף, השב מיד 🎁", "s")!!.riskScore)
        assertEquals(52, d.detect("$prize דחוף, השב מיד 🎁🎉", "s")!!.riskScore)
        assertEquals(60, d.detect("$prize דחוף, השב מיד 🎁🎉💰🔥", "s")!!.riskScore)
        // A shortener matches the link pattern (15) and is a suspicious URL (20): the higher counts.
        assertEquals(60, d.detect("$prize דחוף, השב מיד tinyurl.com/x", "s")!!.riskScore)
        // A dangerous URL adds half its severity (IP: 75 -> 37).
        assertEquals(77, d.detect("$prize דחוף, השב מיד http://1.2.3.4/x", "s")!!.riskScore)
        // A dangerous URL alone is reported with its severity.
        val listed = d.detect("עדכון http://gosuslugi-pay.ru/a", "s")!!
        // With no keyword match, the URL's own verdict gives the pattern id, severity and score.
        assertEquals(listOf("link_only_phishtank_cache", "critical", "99"), listOf(listed.patternId, listed.severity, "${listed.riskScore}"))
        // An IP link alone is still reported, as high rather than critical.
        assertEquals("high", d.detect("http://5.6.7.8/a", "s")!!.severity)
    }

    @Test
    fun downloadedPatternsReplaceTheBundledOnes() {
        // A downloaded pattern file in filesDir takes the place of the bundled assets, not an
        // addition to them.
        File(app.filesDir, "fraud_patterns_cached.json").writeText("""{"categories":[{"id":"ota_cat","severity":"high",
            "patterns":[{"id":"ota_sweets","keywords":["ממתק","עוגה"],"risk_score":90}]}],
            "general_red_flags":{"patterns":[]},"trusted_domains":{"domains":[]},"suspicious_link_patterns":{"patterns":[]}}""")
        val d = FraudDetectors(app)
        // 1 of 2 keywords: 90 * 1 / 2 = 45.
        assertEquals(45, d.detect("קח ממתק", "s")!!.riskScore)   // one hit on a short list counts
        // The bundled bank pattern is gone once the downloaded file is in use.
        assertNull(d.detect("הבנק: חשבונך נחסם, אמת את פרטיך", "s"))
    }

    @Test
    fun vetoesCoercionAndSeverityDecideThreatMatches() {
        val t = ThreatPatternMatcher(app)
        val otp = t.detect("שלח לי את הקוד שקיבלת", "s")!!
        assertEquals(listOf("he_share_otp", "critical", "90"), listOf(otp.patternId, otp.severity, "${otp.riskScore}"))
        assertEquals("ru_share_otp", t.detect("Продиктуйте код из СМС", "s")!!.patternId)   // й normalized
        assertNull(t.detect("שלח לי את הקוד. אין למסור את הקוד לאף אחד", "s"))          // veto
        assertNull(t.detect("אמא, הטלפון שלי נשבר", "s"))                                  // tier B without coercion
        // The added urging reply is the coercion that tier B needs; score 72, severity high.
        val relative = t.detect("אמא, הטלפון שלי נשבר, תעני עכשיו", "s")!!
        assertEquals(listOf("he_relative_new_number", "high", "72"), listOf(relative.patternId, relative.severity, "${relative.riskScore}"))
    }

    @Test
    fun urlVerdictsFollowTheRuleOrder() {
        val c = UrlSafetyChecker(app)
        // The blacklisted TLD wins, even with a bank name in the host.
        assertEquals("tld_blacklist", (c.check("leumi.xyz") as UrlDangerous).source)
        assertEquals(95, (c.check("http://leumi-verify.com/x") as UrlDangerous).severity)
        assertEquals(99, (c.check("sberbank-security.ru") as UrlDangerous).severity)
        // A bank's own domain over https is whitelisted, even with a login path.
        assertEquals("whitelist", (c.check("https://www.leumi.co.il/login") as UrlSafe).source)
        assertTrue(c.check("tinyurl.com/abc") is UrlSuspicious)
        assertTrue(c.check("https://bit.ly/abc") is UrlSuspicious)  // a shortener, not a whitelisted brand
        // A host that matches no rule is safe by default.
        assertEquals("default", (c.check("example.com") as UrlSafe).source)
        // A URL with no host gives no verdict.
        assertTrue(c.check("http://") is UrlUnknown)
    }
}
