package com.welrelix.shield.backend

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.welrelix.shield.detection.FraudPatternMatcher
import com.welrelix.shield.services.OtaUpdateManager
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 18's OTA check: a newer pattern file is downloaded and used by the detector; a newer APK is announced. */
@RunWith(RobolectricTestRunner::class)
class OtaUpdateTest {

    @Test
    fun newerPatternsAreUsedAndNewerApkIsAnnounced() {
        val app = RuntimeEnvironment.getApplication()
        // This text holds both keywords of the pattern added below, which the bundled set lacks.
        val text = "שלום, הנכד שלך בצרה ליד הים, שלחו כסף במעטפה"
        val ota = StandIn.server.otaDir
        val bundled = JSONObject(app.assets.open("fraud_patterns_he.json").bufferedReader().readText())
        // The OTA file is the bundled asset plus one category, so every other match stays as
        // before.
        bundled.getJSONArray("categories").put(JSONObject().put("id", "grandchild").put("severity", "critical")
            .put("patterns", JSONArray().put(JSONObject().put("id", "he_grandchild_envelope")
                .put("keywords", JSONArray().put("הנכד שלך בצרה").put("כסף במעטפה")).put("risk_score", 95))))
        // The names give the offered versions, 7 for patterns and 9.9 for the APK. The .txt
        // becomes the notification text.
        val files = listOf(ota.resolve("patterns-7.json"), ota.resolve("app-9.9.apk"), ota.resolve("app-9.9.txt"))
        Files.writeString(files[0], bundled.put("version", "7").toString())
        // Four bytes are enough, because the APK is only announced, not installed.
        Files.write(files[1], byteArrayOf(80, 75, 3, 4))
        Files.writeString(files[2], "תיקוני באגים")
        try {
            // Drops any cached set, so the check below runs against the bundled patterns.
            FraudPatternMatcher.releaseCache()
            assertNotEquals("he_grandchild_envelope", FraudPatternMatcher.detect(app, text, null)?.patternId)

            assertTrue(runBlocking { OtaUpdateManager(app).checkForUpdates() }.success)
            // The stored version shows the downloaded set became the active one.
            assertEquals("7", app.getSharedPreferences("argos_ota", Context.MODE_PRIVATE).getString("patterns_version", null))
            // The detector loads the active pattern set when it is made, as in the next process.
            FraudPatternMatcher.releaseCache()
            assertEquals("he_grandchild_envelope", FraudPatternMatcher.detect(app, text, null)?.patternId)

            // Exactly one notification, for the APK; the pattern update shows none.
            val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals("עדכון זמין, גרסה 9.9", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            assertEquals("תיקוני באגים", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        } finally {
            files.forEach { Files.deleteIfExists(it) }
            // Releases the cache so later tests load patterns afresh, not this OTA set.
            FraudPatternMatcher.releaseCache()
        }
    }
}
