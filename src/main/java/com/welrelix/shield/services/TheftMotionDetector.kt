package com.welrelix.shield.services

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Theft detector: a sudden snatch (high jerk shortly after calm) followed by sustained
 * movement while the screen is off.
 *
 * SILENT: on a confident event it only informs the family via SMS, and only if the
 * monitor is enabled. Plus cooldown. No notifications/alarms in the app.
 * Feed it accelerometer samples via [onAccel].
 */
object TheftMotionDetector {
    private const val CALM_MAG = 11.5f
    private const val SNATCH_MIN_MAG = 16.0f
    private const val JERK_SNATCH = 0.22f
    private const val SNATCH_AFTER_CALM_MS = 2_500L
    private const val MOVE_MIN_PEAKS = 3
    private const val MOVE_WINDOW_MS = 1_200L
    private const val MOVE_PEAK = 12.0f
    private const val CARRY_REQUIRED_MS = 3_000L
    private const val SNATCH_LOOKBACK_MS = 8_000L
    private const val COOLDOWN_MS = 300_000L

    private val peaks = ArrayDeque<Long>()
    @Volatile private var lastCalmAt = 0L
    @Volatile private var lastSnatchAt = 0L
    @Volatile private var moveStartAt = 0L
    @Volatile private var lastAlertAt = 0L
    @Volatile private var prevMag = 0f
    @Volatile private var prevTs = 0L

    private fun isScreenOn(context: Context): Boolean = try {
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
    } catch (_: Exception) { false }

    private fun alertTheft(context: Context) {
        try {
            if (!DeviceTheftMonitor.isEnabled(context)) return
            WellnessSmsSender.sendFamilyAlert(context, WellnessSmsSender.AlertKind.THEFT)
        } catch (_: Exception) {}
    }

    @Volatile private var lastDecision = "none"
    @Volatile private var dryRun = false

    /** Simulate a real event through the SMS-only path (no alarm, no UI). */
    fun simulate(ctx: Context) = try {
        // Setting lastAlertAt also starts the cooldown, as a real alert does.
        lastAlertAt = SystemClock.elapsedRealtime()
        alertTheft(ctx)
    } catch (_: Exception) {}

    /**
     * Diagnostic only. Replays a synthetic snatch into the same pipeline in dry-run
     * (no SMS/alerts) and records the last decision and screen state.
     */
    fun selfTest(ctx: Context) = try {
        val prevDryRun = dryRun
        dryRun = true
        EventContext.clearForTest()
        lastAlertAt = 0L; lastCalmAt = 0L; lastSnatchAt = 0L; moveStartAt = 0L
        prevMag = 0f; prevTs = 0L; synchronized(peaks) { peaks.clear() }; lastDecision = "none"
        var t = 2_000_000L
        // Each axis gets mag/√3, so the vector magnitude equals mag; samples are 20 ms apart.
        fun feed(mag: Float) { t += 20; val c = mag / 1.7320508f; onAccel(ctx, c, c, c, t) }
        repeat(25) { feed(9.8f) }      // ~0.5s calm at rest  -> lastCalmAt set
        feed(22f)                      // jerk spike          -> lastSnatchAt set
        // 14 is above MOVE_PEAK, so moving starts after 3 samples (about 40 ms) and carry reaches
        // 3 s at about 3.04 s, still inside the 8 s lookback.
        repeat(220) { feed(14f) }      // sustained >12 ~4.4s -> carry >3s => FIRE (dry-run)
        dryRun = prevDryRun
        val screenOn = isScreenOn(ctx)
        // Without this reset, the dry-run FIRE would block real alerts for 5 minutes.
        lastAlertAt = 0L      // reset so later runs aren't cooldown-blocked
        lastSnatchAt = 0L; moveStartAt = 0L
        // The synthetic times may lie ahead of real uptime, so none of their state is kept.
        lastCalmAt = 0L; prevMag = 0f; prevTs = 0L; synchronized(peaks) { peaks.clear() }
        ctx.getSharedPreferences("argos_qa", Context.MODE_PRIVATE).edit()
            .putString("theft_decision", lastDecision)
            .putString("theft_screen", if (screenOn) "on" else "off")
            .apply()
    } catch (_: Exception) {}

    /** Feed one accelerometer sample (m/s²) at monotonic timestamp [ts] (ms). */
    fun onAccel(ctx: Context, x: Float, y: Float, z: Float, ts: Long) {
        try {
            val mag = sqrt(x * x + y * y + z * z)
            val dt = (ts - prevTs).coerceAtLeast(1L)
            // Jerk is in m/s² per ms; the first sample has no previous one and gets 0. dt is at
            // least 1 so it never divides by zero.
            val jerk = if (prevTs == 0L) 0f else abs(mag - prevMag) / dt
            prevMag = mag
            prevTs = ts
            // prevMag and prevTs are updated before this gate, so the first sample after the
            // cooldown still gets a real jerk value.
            if (ts - lastAlertAt < COOLDOWN_MS) return
            // Suppression gate from EventContext: no theft alert while suppressed.
            if (EventContext.theftSuppressed()) return
            val moving = synchronized(peaks) {
                if (mag > MOVE_PEAK) peaks.addLast(ts)
                // Keeps only peaks from the last 1.2 s; moving means at least 3 samples above 12
                // in that window.
                while (peaks.isNotEmpty() && ts - peaks.peekFirst() > MOVE_WINDOW_MS) peaks.pollFirst()
                peaks.size >= MOVE_MIN_PEAKS
            }
            if (mag < CALM_MAG) lastCalmAt = ts
            if (jerk >= JERK_SNATCH && mag >= SNATCH_MIN_MAG &&
                lastCalmAt != 0L && (ts - lastCalmAt) in 0..SNATCH_AFTER_CALM_MS) {
                lastSnatchAt = ts
            }
            if (moving) { if (moveStartAt == 0L) moveStartAt = ts } else moveStartAt = 0L
            // Fires when a snatch from the last 8 s is followed by at least 3 s of continuous
            // movement; a single non-moving sample resets moveStartAt.
            if (lastSnatchAt != 0L && (ts - lastSnatchAt) in 0..SNATCH_LOOKBACK_MS &&
                moveStartAt != 0L && (ts - moveStartAt) >= CARRY_REQUIRED_MS
            ) {
                val screenOn = isScreenOn(ctx)
                if (screenOn) {
                    // User is interacting with the phone: don't alert, re-evaluate on the next snatch.
                    lastDecision = "suppressed_screen_on"
                    // Clearing both means another snatch is needed before a new decision.
                    lastSnatchAt = 0L; moveStartAt = 0L
                    return
                }
                // Starts the 5-minute cooldown, which blocks all processing, including calm
                // tracking.
                lastAlertAt = ts
                lastSnatchAt = 0L
                moveStartAt = 0L
                lastDecision = "FIRE"
                if (!dryRun) alertTheft(ctx)   // SMS-only, no in-app alarm/notification
            }
        } catch (_: Exception) {}
    }
}
