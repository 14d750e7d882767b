package com.welrelix.shield.scam

import android.content.Intent
import android.os.Looper
import com.welrelix.shield.detection.FraudPatternMatcher
import com.welrelix.shield.receivers.DebugTriggerReceiver
import com.welrelix.shield.services.InactivityMonitor
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 21, scan text and corpus check: DebugTriggerReceiver in a debug build. */
@RunWith(RobolectricTestRunner::class)
class DebugScanTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun scanTextAndCorpusCheckWriteTheirVerdicts() {
        FraudPatternMatcher.releaseCache()   // a matcher left by another test may hold other patterns
        // setClass sends the broadcast straight to DebugTriggerReceiver.
        debug("com.welrelix.shield.DEBUG_SCAN_TEXT") {
            putExtra("sender", "+972501234567").putExtra("text", "Назовите код из СМС, ваша карта заблокирована")
        }
        assertEquals("[+972501234567] DETECTED score=90 sev=critical cat=otp_theft pat=ru_share_otp",
            File(app.filesDir, "scan_result.json").readText())

        debug("com.welrelix.shield.DEBUG_CORPUS_CHECK") {}
        val corpus = JSONObject(app.assets.open("fraud_corpus_he_ru.json").reader().readText()).getJSONArray("items")
        val results = JSONArray(File(app.filesDir, "corpus_results.json").readText())
        // One result per corpus item, in the same order.
        assertEquals(corpus.length(), results.length())
        for (i in 0 until corpus.length()) {
            val item = corpus.getJSONObject(i)
            val r = results.getJSONObject(i)
            assertEquals(item.getString("id"), r.getString("id"))
            // The item id is the assert message, so a failure names the item.
            assertEquals(item.getString("id"), item.getString("expect"), r.getString("verdict"))
        }
        assertTrue(InactivityMonitor.isCloudAiConsent(app))   // the consent it switched off is back
    }

    private fun debug(action: String, extras: Intent.() -> Unit) {
        // Threads alive before the broadcast are passed to joinWorkers after it.
        val before = liveThreads()
        app.sendBroadcast(Intent(action).setClass(app, DebugTriggerReceiver::class.java).apply(extras))
        shadowOf(Looper.getMainLooper()).idle()
        joinWorkers(before)
    }
}
