package com.welrelix.shield.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import androidx.core.app.NotificationCompat
import app.api.EventLogger
import com.welrelix.shield.R
import com.welrelix.shield.ui.FallAlertActivity
import java.io.File
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt

/**
 * Fall detector over the accelerometer feed: a free fall and/or a hard impact, followed by
 * stillness, scored with the change of orientation. A confident fall opens [FallAlertActivity]
 * (countdown, siren, family SMS). The last samples are kept for the debug capture and replay.
 */
object FallDetector {

    private const val G = 9.81f
    /** Below ~0.45 g the phone is falling. */
    private const val FREE_FALL_MAG = 0.45f * G
    /** An impact after a free fall. */
    private const val IMPACT_MAG = 2.5f * G
    /** An impact hard enough to count without a free fall before it. */
    private const val HARD_IMPACT_MAG = 3.5f * G
    private const val FREE_FALL_TO_IMPACT_MS = 1_000L
    /** Bounces right after the impact are not judged. */
    private const val SETTLE_MS = 500L
    /** Stillness is judged over this window after the bounces. */
    private const val STILL_WINDOW_MS = 2_500L
    /** |magnitude − g| under this counts as lying still. */
    private const val STILL_DEV = 0.35f * G
    private const val STILL_MIN_MS = 1_000L
    private const val CONFIRM_PCT = 70
    private const val COOLDOWN_MS = 60_000L
    /** About 30 s of samples at 50 Hz. */
    private const val CAPTURE_MAX = 1_500
    /** About 1 s of samples, for the orientation before the event. */
    private const val HISTORY_MAX = 50
    private const val CAPTURE_FILE = "fall_capture.csv"
    /** The fall alert's notification; the alert screen cancels it once answered. */
    const val NOTIF_ID = 4301

    private class Sample(val ts: Long, val x: Float, val y: Float, val z: Float)

    /** Outcome of one judged impact. */
    private data class Decision(
        val verdict: String, val pct: Int, val peakG: Float, val freeFall: Boolean,
        val stillMs: Long, val rotatedDeg: Int, val dPressure: Float, val ts: Long,
    )

    /** State of one detector: the live feed and every replay each have their own. */
    private class Detector {
        val history = ArrayDeque<Sample>()
        var freeFallAt = 0L
        var impactAt = 0L
        var peak = 0f
        var freeFall = false
        var before: FloatArray? = null
        var after = FloatArray(3)
        var afterCount = 0
        var lastMovingAt = 0L
        var pressureBefore = Float.NaN
        var lastDecisionAt = -COOLDOWN_MS
    }

    private val live = Detector()
    private val capture = ArrayDeque<Sample>()
    @Volatile private var lastPressure = Float.NaN

    /** Forgets the live detector's state and the capture, as [EventContext.clearForTest] does. */
    fun clearForTest() {
        synchronized(live) { live.impactAt = 0L; live.freeFallAt = 0L; live.lastDecisionAt = -COOLDOWN_MS; live.history.clear() }
        synchronized(capture) { capture.clear() }
        lastPressure = Float.NaN
    }

    /** Feed a barometer sample (hPa). */
    fun onPressure(hPa: Float) { lastPressure = hPa }

    /** Feed one accelerometer sample (m/s²) at elapsedRealtime [ts] (ms). */
    fun onSample(ctx: Context, x: Float, y: Float, z: Float, ts: Long) {
        try {
            synchronized(capture) {
                capture.addLast(Sample(ts, x, y, z))
                while (capture.size > CAPTURE_MAX) capture.removeFirst()
            }
            val d = synchronized(live) { feed(ctx, live, x, y, z, ts, replay = false) } ?: return
            EventLogger.reportFallDecision(ctx, d.verdict, d.pct, d.peakG, d.freeFall, d.stillMs, d.rotatedDeg, d.dPressure)
            if (d.verdict == "fall:confirmed") showAlarm(ctx)
        } catch (_: Exception) {}
    }

    private fun magOf(x: Float, y: Float, z: Float) = sqrt(x * x + y * y + z * z)

    /** Runs one sample through [d]; returns a decision once an impact has been judged. */
    private fun feed(ctx: Context, d: Detector, x: Float, y: Float, z: Float, ts: Long, replay: Boolean): Decision? {
        val mag = magOf(x, y, z)
        if (d.impactAt == 0L) {
            d.history.addLast(Sample(ts, x, y, z))
            while (d.history.size > HISTORY_MAX) d.history.removeFirst()
            if (mag < FREE_FALL_MAG) d.freeFallAt = ts
            val recentFreeFall = d.freeFallAt != 0L && (ts - d.freeFallAt) in 0..FREE_FALL_TO_IMPACT_MS
            if (mag >= HARD_IMPACT_MAG || (mag >= IMPACT_MAG && recentFreeFall)) {
                if (ts - d.lastDecisionAt < COOLDOWN_MS) return null
                if (!replay && !InactivityMonitor.isFallEnabled(ctx)) return null
                d.impactAt = ts
                d.peak = mag
                d.freeFall = recentFreeFall
                // Orientation before the event: the mean of the resting samples before the fall.
                val rest = d.history.filter { abs(magOf(it.x, it.y, it.z) - G) < STILL_DEV }
                d.before = if (rest.isEmpty()) null else floatArrayOf(
                    rest.map { it.x }.average().toFloat(),
                    rest.map { it.y }.average().toFloat(),
                    rest.map { it.z }.average().toFloat(),
                )
                d.after = FloatArray(3); d.afterCount = 0
                d.lastMovingAt = ts
                d.pressureBefore = if (replay) Float.NaN else lastPressure
            }
            return null
        }

        val since = ts - d.impactAt
        if (since <= SETTLE_MS) {
            if (mag > d.peak) d.peak = mag
            d.lastMovingAt = ts
            return null
        }
        if (abs(mag - G) > STILL_DEV) {
            d.lastMovingAt = ts
        } else {
            d.after[0] += x; d.after[1] += y; d.after[2] += z; d.afterCount++
        }
        if (since < SETTLE_MS + STILL_WINDOW_MS) return null
        return judge(ctx, d, ts, replay)
    }

    private fun judge(ctx: Context, d: Detector, ts: Long, replay: Boolean): Decision {
        val stillMs = ts - d.lastMovingAt
        val before = d.before
        val rotated = if (before != null && d.afterCount > 0) {
            val a = floatArrayOf(d.after[0] / d.afterCount, d.after[1] / d.afterCount, d.after[2] / d.afterCount)
            val dot = before[0] * a[0] + before[1] * a[1] + before[2] * a[2]
            val norms = magOf(before[0], before[1], before[2]) * magOf(a[0], a[1], a[2])
            if (norms > 0f) Math.toDegrees(acos((dot / norms).coerceIn(-1f, 1f).toDouble())).toInt() else 0
        } else 0
        val dP = if (!d.pressureBefore.isNaN() && !lastPressure.isNaN()) lastPressure - d.pressureBefore else 0f
        val peakG = d.peak / G
        val sig = RoutineLearner.signatureOf(peakG)

        var pct = 30
        if (d.peak >= HARD_IMPACT_MAG) pct += 10
        if (d.freeFall) pct += 15
        if (stillMs >= STILL_WINDOW_MS - 500L) pct += 20 else if (stillMs >= STILL_MIN_MS) pct += 10
        if (rotated >= 45) pct += 25
        // A jolt of a kind seen again and again (the phone put down the same way) weighs less.
        pct -= RoutineLearner.dampenFor(ctx, sig)
        pct = pct.coerceIn(0, 100)

        val impactAt = d.impactAt
        val verdict = when {
            !replay && EventContext.benignJoltActive(impactAt) -> "suppressed:benign"
            !replay && EventContext.ownerWokeSince(impactAt) -> "suppressed:owner_active"
            stillMs < STILL_MIN_MS -> "rejected:moving"
            pct >= CONFIRM_PCT -> "fall:confirmed"
            else -> "rejected:low"
        }
        // A weak, still jolt is most likely the phone being put down: learn it as routine.
        if (!replay && verdict == "rejected:low") RoutineLearner.observePlacement(ctx, sig)

        d.impactAt = 0L
        d.freeFallAt = 0L
        d.lastDecisionAt = ts
        return Decision(verdict, pct, peakG, d.freeFall, stillMs, rotated, dP, ts)
    }

    /** Opens the fall alert: a full-screen notification on the fall channel plus the screen itself. */
    private fun showAlarm(ctx: Context) {
        val open = Intent(ctx, FallAlertActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val ch = NotificationChannels.createFallAlertChannel()
            NotificationChannels.setFallDetectedDescription(ch)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(ch)
            val ru = try { InactivityMonitor.getLanguage(ctx) == "ru" } catch (_: Exception) { false }
            val pi = PendingIntent.getActivity(ctx, NOTIF_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(ctx, ch.id)
                .setSmallIcon(R.drawable.ic_stat_argos)
                .setContentTitle(if (ru) "Обнаружено падение" else "זוהתה נפילה")
                .setContentText(if (ru) "Нажмите, если вы в порядке" else "הקש אם את/ה בסדר")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .setAutoCancel(true)
                .build()
            nm.notify(NOTIF_ID, n)
        } catch (_: Exception) {}
        try { ctx.startActivity(open) } catch (_: Exception) {}
    }

    /** DEBUG: after [delaySec] seconds, opens the fall alert as a detected fall would. */
    fun testTrigger(ctx: Context, delaySec: Int) {
        try {
            if (delaySec > 0) Thread.sleep(delaySec * 1000L)
            EventLogger.reportFallDecision(ctx, "test:trigger", 100, 0f, false, 0L, 0, 0f)
            showAlarm(ctx)
        } catch (_: Exception) {}
    }

    /** DEBUG: opens the fall alert at once, with the alarm volume turned fully up. */
    fun testTriggerLoud(ctx: Context) {
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
        } catch (_: Exception) {}
        testTrigger(ctx, 0)
    }

    /** DEBUG: writes the captured samples ("ts,x,y,z") to fall_capture.csv in filesDir. */
    fun dumpCapture(ctx: Context) {
        try {
            val rows = synchronized(capture) { capture.toList() }
            val sb = StringBuilder("ts,x,y,z\n")
            for (s in rows) sb.append(s.ts).append(',').append(s.x).append(',').append(s.y).append(',').append(s.z).append('\n')
            File(ctx.filesDir, CAPTURE_FILE).writeText(sb.toString())
        } catch (_: Exception) {}
    }

    /**
     * DEBUG: replays a "ts,x,y,z" trace (ts in ms) from filesDir, the external files dir or the
     * assets through a fresh detector, with no alarm, telemetry or learning. Returns a summary.
     */
    fun replayTrace(ctx: Context, fileName: String): String {
        return try {
            val text = listOf(ctx.filesDir, ctx.getExternalFilesDir(null))
                .mapNotNull { dir -> dir?.let { File(it, fileName) }?.takeIf { it.isFile } }
                .firstOrNull()?.readText()
                ?: try { ctx.assets.open(fileName).bufferedReader().use { it.readText() } } catch (_: Exception) { null }
                ?: return "replay $fileName: file not found"
            val d = Detector()
            var samples = 0
            val out = StringBuilder()
            for (line in text.lineSequence()) {
                val cols = line.split(',', ';', '\t').map { it.trim() }
                if (cols.size < 4) continue
                val ts = cols[0].toDoubleOrNull()?.toLong() ?: continue
                val x = cols[1].toFloatOrNull() ?: continue
                val y = cols[2].toFloatOrNull() ?: continue
                val z = cols[3].toFloatOrNull() ?: continue
                samples++
                val r = feed(ctx, d, x, y, z, ts, replay = true) ?: continue
                out.append("\n").append(r.verdict).append(" pct=").append(r.pct)
                    .append(" peak=").append("%.2f".format(java.util.Locale.US, r.peakG)).append("g")
                    .append(" ff=").append(r.freeFall).append(" still=").append(r.stillMs).append("ms")
                    .append(" rot=").append(r.rotatedDeg).append(" ts=").append(r.ts)
            }
            "replay $fileName: samples=$samples" + (if (out.isEmpty()) "\nno impact" else out.toString())
        } catch (e: Exception) {
            "replay $fileName: error ${e.message}"
        }
    }
}
