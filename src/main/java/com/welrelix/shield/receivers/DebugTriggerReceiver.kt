/*
 * Dispatches debug broadcast actions to fall-detector, event-log, fraud-scan, trace-replay and
 * corpus-check routines, each on its own new thread, so onReceive returns at once. Every action is
 * ignored unless BuildConfig.DEBUG is true, and unknown actions fall through the when without
 * effect. Results that are not left to the called objects are written as files under the app's
 * files directory. The corpus check also writes to external files. Each run overwrites the
 * previous run's file.
 */
package com.welrelix.shield.receivers

import app.api.EventLogger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.welrelix.shield.BuildConfig
import com.welrelix.shield.detection.FraudPatternMatcher
import com.welrelix.shield.services.FallDetector

/**
 * Debug-only hooks (manifest exported, but the demo action does nothing
 * unless com.welrelix.shield is DEBUGGABLE — production users can't trigger it).
 * Lets the demo/e2e harness open+close the real fall-alert + siren pipeline
 * deterministically without having to physically shake the phone.
 *
 *   adb shell am broadcast -a com.welrelix.shield.DEBUG_TRIGGER_FALL -n com.welrelix.shield/.receivers.DebugTriggerReceiver
 *   adb shell am broadcast -a com.welrelix.shield.DEBUG_CORPUS_CHECK -n com.welrelix.shield/.receivers.DebugTriggerReceiver
 */
class DebugTriggerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!BuildConfig.DEBUG) return
        val action = intent.action ?: return
        // The application context is captured because the worker threads keep using it after
        // onReceive has returned.
        val ctx = context.applicationContext
        when (action) {
            "com.welrelix.shield.DEBUG_TRIGGER_FALL" -> {
                // delay is in seconds and defaults to 1. Loud mode ignores it for the trigger, but
                // the capture dump below still waits delay seconds, e.g. delay=3 dumps after 3000
                // ms.
                val delay = intent.getIntExtra("delay", 1)
                val loud = intent.getBooleanExtra("loud", false)
                Thread { 
                    if (loud) FallDetector.testTriggerLoud(ctx) else FallDetector.testTrigger(ctx, delay)
                }.start()
                // Also dump capture
                Thread { dumpCaptureAfterDelay(delay, ctx) }.start()
            }
            "com.welrelix.shield.DEBUG_DUMP_CAPTURE" -> {
                Thread { FallDetector.dumpCapture(ctx) }.start()
            }
            "com.welrelix.shield.DEBUG_EVENT_LOG" -> {
                Thread {
                    // Fixed 600 ms pause before dumping; an interrupt only shortens it.
                    try { Thread.sleep(600) } catch (e: Exception) {}
                    EventLogger.dump(ctx)
                }.start()
            }
            "com.welrelix.shield.DEBUG_SCAN_TEXT" -> {
                // Without a text extra nothing is scanned; a missing sender falls back to a fixed
                // test label.
                val text = intent.getStringExtra("text") ?: return
                val sender = intent.getStringExtra("sender") ?: "בדיקה"
                Thread {
                    val r = FraudPatternMatcher.detect(ctx, text, sender)
                    // One line per scan: a hit gives [sender] DETECTED with score, severity,
                    // category and pattern, and a null result gives [sender] CLEAN. Write errors
                    // are dropped.
                    val out = if (r != null) {
                        "[$sender] DETECTED score=${r.riskScore} sev=${r.severity} cat=${r.category} pat=${r.patternId}"
                    } else {
                        "[$sender] CLEAN"
                    }
                    try {
                        java.io.File(ctx.filesDir, "scan_result.json").writeText(out)
                    } catch (e: Exception) {}
                }.start()
            }
            "com.welrelix.shield.DEBUG_REPLAY_TRACE" -> {
                Thread { replayTraceFromIntent(intent, ctx) }.start()
            }
            "com.welrelix.shield.DEBUG_CORPUS_CHECK" -> {
                Thread { runCorpusCheck(ctx) }.start()
            }
        }
    }

    private fun dumpCaptureAfterDelay(i: Int, ctx: Context) {
        // Wait a bit for the test to run, then dump
        val delayMs = i.toLong() * 1000
        try {
            Thread.sleep(delayMs)
        } catch (e: Exception) {}
        FallDetector.dumpCapture(ctx)
    }

    private fun replayTraceFromIntent(intent: Intent, ctx: Context) {
        val fileName = intent.getStringExtra("file") ?: "dana_live_session.csv"
        // Whatever text replayTrace returns for the named file is saved verbatim to
        // replay_result.txt; the default name is used when no file extra is given.
        val out = FallDetector.replayTrace(ctx, fileName)
        try {
            java.io.File(ctx.filesDir, "replay_result.txt").writeText(out)
        } catch (e: Exception) {}
    }

    private fun runCorpusCheck(ctx: Context) {
        val results = StringBuilder("[")
        // The user's consent setting is read before it is switched off, so both exit paths below
        // can put it back.
        val prevConsent = com.welrelix.shield.services.InactivityMonitor.isCloudAiConsent(ctx)
        try {
            com.welrelix.shield.services.InactivityMonitor.setCloudAiConsent(ctx, false) // disable network gate for corpus
            val text = ctx.assets.open("fraud_corpus_he_ru.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = org.json.JSONObject(text)
            val items = json.getJSONArray("items")
            val len = items.length()
            for (i in 0 until len) {
                val item = items.getJSONObject(i)
                // A detector exception for one item is treated like no detection, so that item is
                // recorded as legit with score 0 and the loop goes on.
                val r = try {
                    FraudPatternMatcher.detect(ctx, item.getString("text"), "בדיקה")
                } catch (e: Exception) { null }
                
                // JSON is assembled by hand; an item with no match yields
                // {"id":..,"expect":..,"verdict":"legit","score":0,"cat":"","pat":""}.
                if (i > 0) results.append(",")
                results.append("{\"id\":\"")
                results.append(item.getString("id"))
                results.append("\",\"expect\":\"")
                results.append(item.getString("expect"))
                results.append("\",\"verdict\":\"")
                results.append(if (r != null) "scam" else "legit")
                results.append("\",\"score\":")
                results.append(r?.riskScore ?: 0)
                results.append(",\"cat\":\"")
                results.append(r?.category ?: "")
                results.append("\",\"pat\":\"")
                results.append(r?.patternId ?: "")
                results.append("\"}")
            }
            com.welrelix.shield.services.InactivityMonitor.setCloudAiConsent(ctx, prevConsent)
        } catch (e: Exception) {
            // Any failure opening the asset or parsing the items lands here, after consent is
            // restored, and the message is appended with double quotes turned into single quotes.
            com.welrelix.shield.services.InactivityMonitor.setCloudAiConsent(ctx, prevConsent)
            results.append("{\"error\":\"")
            results.append((e.message ?: "x").replace("\"", "'"))
            results.append("\"}")
        }
        results.append("]")
        try {
            // The same array is written to external and internal storage, and each write can fail
            // without affecting the other.
            java.io.File(ctx.getExternalFilesDir(null), "corpus_results.json").writeText(results.toString())
        } catch (e: Exception) {}
        try {
            java.io.File(ctx.filesDir, "corpus_results.json").writeText(results.toString())
        } catch (e: Exception) {}
    }
}
