package com.welrelix.shield.services

import android.os.SystemClock

/**
 * Cross-module event context — lets one detector see what ELSE just happened
 * before it decides to alarm/act.
 *
 * A benign power or moisture event suppresses the fall/theft decision path:
 * callers stamp the time of the last power event, moisture event, unplug or
 * owner activity, and detectors consult [benignJoltActive] / [theftSuppressed]
 * before raising an alarm. Fully on-device, no shared PII — just monotonic times.
 */
object EventContext {

    /** How long after ANY power event we distrust a jolt/tilt. */
    private const val POWER_SUPPRESS_MS = 4_000L

    /** How long after moisture we distrust a tilt-based fall/theft alarm. */
    private const val MOISTURE_SUPPRESS_MS = 90_000L

    /**
     * Owner activity is stamped in markOwnerActive. This window is not used in the checks shown
     * here.
     */
    private const val OWNER_ACTIVE_THEFT_MS = 120_000L

    /** elapsedRealtime of the last power event (0 = never). */
    @Volatile private var lastPowerEventAt: Long = 0L

    /** elapsedRealtime of the last moisture event (0 = never). */
    @Volatile private var lastMoistureAt: Long = 0L

    /** elapsedRealtime of the last CHARGER-UNPLUG event (0 = never). */
    @Volatile private var lastUnplugAt: Long = 0L

    /** elapsedRealtime when the owner was last marked active (0 = never). */
    @Volatile private var lastOwnerActiveAt: Long = 0L

    /**
     * Zero means "never", so every window check is disabled until the next mark.
     */
    fun clearForTest() {
        lastPowerEventAt = 0L
        lastMoistureAt = 0L
        lastUnplugAt = 0L
        lastOwnerActiveAt = 0L
    }

    /** Charger was unplugged at [at]. Stamped separately for [theftSuppressed] BUT ALSO
     *  as a general power event, con la misma ventana corta [POWER_SUPPRESS_MS]. */
    fun markUnplug(at: Long = SystemClock.elapsedRealtime()) {
        // An unplug opens both the 60 s theft-suppression window and the 4 s power window.
        lastUnplugAt = at
        lastPowerEventAt = at
    }

    /** Any power event at [at]. */
    fun markPowerEvent(at: Long = SystemClock.elapsedRealtime()) {
        lastPowerEventAt = at
    }

    /** Moisture was detected at [at]. */
    fun markMoisture(at: Long = SystemClock.elapsedRealtime()) {
        lastMoistureAt = at
    }

    /** The owner was active at the phone at [at]. */
    fun markOwnerActive(at: Long = SystemClock.elapsedRealtime()) {
        lastOwnerActiveAt = at
    }

    /** True if the owner was marked active at or after [since]. */
    fun ownerWokeSince(since: Long): Boolean =
        lastOwnerActiveAt != 0L && lastOwnerActiveAt >= since

    /** Is moisture currently corrupting tilt readings? True within [MOISTURE_SUPPRESS_MS] of the last moisture event. */
    fun moistureActive(now: Long = SystemClock.elapsedRealtime()): Boolean =
        lastMoistureAt != 0L && (now - lastMoistureAt) in 0..MOISTURE_SUPPRESS_MS

    /**
     * Should a jolt / free-fall / tilt NOT be treated as a definite fall or theft?
     * True if a power event fired in the last [POWER_SUPPRESS_MS] (a bump while plugging
     * in) OR moisture is active — either one can masquerade as an impact or a pickup.
     */
    fun benignJoltActive(now: Long = SystemClock.elapsedRealtime()): Boolean {
        // The range check `in 0..` rejects negative deltas. A stamp later than now (from a future
        // `at`) does not suppress. Both ends are inclusive: exactly 4000 ms later still counts.
        val recentPower = lastPowerEventAt != 0L && (now - lastPowerEventAt) in 0..POWER_SUPPRESS_MS
        return recentPower || moistureActive(now)
    }

    /**
     * Should a sustained-tilt classification NOT be trusted as a definite theft
     * pickup? True if [benignJoltActive] (a power bump / moisture) OR a charger was
     * unplugged in the last [UNPLUG_THEFT_MS].
     */
    private const val UNPLUG_THEFT_MS = 60_000L

    /**
     * Both benignJoltActive and theftSuppressed take elapsedRealtime values, so the marks must be
     * stamped with the same clock. An unplug at 10_000 suppresses theft until now = 70_000
     * inclusive.
     */
    fun theftSuppressed(now: Long = SystemClock.elapsedRealtime()): Boolean {
        // Theft suppression is a superset of benign-jolt suppression. Moisture within 90 s
        // suppresses theft as well.
        if (benignJoltActive(now)) return true
        return lastUnplugAt != 0L && (now - lastUnplugAt) in 0..UNPLUG_THEFT_MS
    }
}
