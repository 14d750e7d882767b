package safety

import android.content.Context

/**
 * Reads the "argos_safety" state (kill switch, temporary disable, emergency window) that the
 * recovery screen and the emergency receiver write, and decides whether protection may run.
 */
class SafetyManager(private val ctx: Context) {
    /**
     * These keep their off defaults if init() is not called or the read throws, and then only
     * consent decides.
     */
    private var killSwitchActive = false
    private var tempDisabledUntil = 0L
    private var emergencyModeUntil = 0L

    /** Must run before [verifyIntegrity]; both end times default to 0, which blocks nothing. */
    fun init() {
        try {
            val prefs = ctx.getSharedPreferences("argos_safety", Context.MODE_PRIVATE)
            killSwitchActive = prefs.getBoolean("kill_switch_active", false)
            tempDisabledUntil = prefs.getLong("temp_disabled_until", 0L)
            emergencyModeUntil = prefs.getLong("emergency_mode_until", 0L)
        } catch (_: Exception) {}
    }

    /** Protection is on, no kill switch, and not inside a temporary-disable or emergency window. */
    fun verifyIntegrity(): Boolean {
        // The end times are compared with wall-clock time, so changing the device clock moves a
        // window.
        val now = System.currentTimeMillis()
        // Reaching an end time exactly already counts as past the window.
        return SafetyGate.isActive(ctx) && !killSwitchActive &&
            now >= tempDisabledUntil && now >= emergencyModeUntil
    }
}
