package com.welrelix.shield.services

import java.util.Calendar
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Offline sensor-context brain. Inputs: accelerometer, proximity and light samples.
 * Fully silent: no notifications, no toasts, no UI. Consumers read this shared state
 * instead of re-running the heuristics; [features] exposes the rolling feature vector.
 */
object SensorBrain {

    enum class Carry { UNKNOWN, POCKET, OUT_OR_TABLE, AT_EAR }
    enum class Posture { UNKNOWN, UPRIGHT, FLAT, ANGLED }
    enum class Activity { UNKNOWN, STILL, MOVING }

    data class ContextState(
        val carry: Carry,
        val posture: Posture,
        val activity: Activity,
        val night: Boolean,
        val lux: Float,
        val proxCm: Float,
        val ts: Long,
    )

    /** Raw rolling feature vector. */
    data class Features(
        val carry: Carry,
        val posture: Posture,
        val activity: Activity,
        val night: Boolean,
        val lux: Float,
        val proxCm: Float,
        val magMean: Float,
        val magVar: Float,
        val transitions: Int,
    )

    private const val GRAVITY = 9.81f
    // EMA-smoothed acceleration-magnitude stats for the stillness/activity window.
    @Volatile private var emaMag = GRAVITY
    @Volatile private var emaVar = 0f
    private val transitions = AtomicInteger(0)

    @Volatile private var lastProx = -1f
    @Volatile private var lastLux = -1f

    @Volatile private var state = ContextState(
        Carry.UNKNOWN, Posture.UNKNOWN, Activity.UNKNOWN, false, -1f, -1f, 0L,
    )

    /** Current fused context snapshot (cheap, lock-free read). */
    fun state(): ContextState = state

    /** Current rolling features; [resetTransitions] lets sampling read-and-clear the transition count. */
    fun features(resetTransitions: Boolean = true): Features {
        val s = state
        // Reading and clearing happen in one atomic step, so increments made at the same moment
        // are not lost.
        val t = if (resetTransitions) transitions.getAndSet(0) else transitions.get()
        return Features(s.carry, s.posture, s.activity, s.night, s.lux, s.proxCm, emaMag, emaVar, t)
    }

    fun carry(): Carry = state.carry
    fun posture(): Posture = state.posture
    fun activity(): Activity = state.activity

    /** Compact summary tag of the current context. Never throws. */
    fun debugTag(): String = try {
        val s = state
        "${s.carry}|${s.posture}|${s.activity}|${if (s.night) "night" else "day"}"
    } catch (_: Exception) { "?" }

    private fun isNight(): Boolean {
        val hour = try { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) } catch (_: Exception) { 12 }
        // Night runs from 23:00 up to 06:00 local time; if the calendar read fails, noon is used,
        // so the result is day.
        return hour >= 23 || hour < 6
    }

    /** Feed an accelerometer sample (m/s²). Updates stillness/activity, posture and carry. */
    fun onSample(x: Float, y: Float, z: Float, ts: Long) {
        // Any exception drops this sample and leaves the previous state in place.
        try {
            val mag = sqrt(x * x + y * y + z * z)
            val dev = mag - emaMag
            // EMA with alpha 0.10: a steady sample of 19.62 moves the mean from 9.81 to about
            // 10.79; emaVar tracks the squared deviation from the mean before that update.
            emaMag += 0.10f * dev
            emaVar = 0.90f * emaVar + 0.10f * (dev * dev)
            // Stillness vs movement: low variance of the magnitude means still.
            val act = if (emaVar < 0.6f) Activity.STILL else Activity.MOVING
            // Posture from the dominant axis with gravity present: |z|→flat, |y|→upright.
            val ax = abs(x); val ay = abs(y); val az = abs(z)
            val posture = when {
                // FLAT and UPRIGHT need about one gravity on a single axis with the other two
                // under 4; any other magnitude near gravity counts as ANGLED.
                az in 8.5f..11.0f && ax < 4f && ay < 4f -> Posture.FLAT
                ay in 8.5f..11.0f && ax < 4f && az < 4f -> Posture.UPRIGHT
                mag in 7.0f..12.0f -> Posture.ANGLED
                else -> Posture.UNKNOWN
            }
            val prox = lastProx
            val lux = lastLux
            // lastProx and lastLux start at -1, so before any proximity sample carry stays
            // UNKNOWN; lux between 10 and 50 with a covered sensor is also UNKNOWN.
            val carry = when {
                // Covered + dark ⇒ pocket/bag.
                prox in 0f..3f && lux in 0f..10f -> Carry.POCKET
                // Covered but bright ⇒ pressed to ear.
                prox in 0f..3f && lux > 50f -> Carry.AT_EAR
                // Not covered ⇒ out in hand / on a surface.
                prox > 3f -> Carry.OUT_OR_TABLE
                else -> Carry.UNKNOWN
            }
            val prev = state
            // Counts a transition when any one of carry, posture or activity differs from the last
            // snapshot; features() reads or clears this count.
            if (prev.carry != carry || prev.posture != posture || prev.activity != act) {
                transitions.incrementAndGet()
            }
            // Written even when nothing changed so ts, lux, proxCm and night stay current; readers
            // get a whole snapshot because the field holds one immutable object.
            state = ContextState(carry, posture, act, isNight(), lastLux, lastProx, ts)
        } catch (_: Exception) {}
    }

    /** Feed a PROXIMITY sample (cm). */
    fun onProximity(cm: Float) { lastProx = cm }

    /** Feed a LIGHT sample (lux). */
    fun onLight(lux: Float) { lastLux = lux }
}
