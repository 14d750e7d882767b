package safety

import android.content.Context

/**
 * Protection is switched on by the user giving consent.
 */
object SafetyGate {
    /**
     * Without the has_consented flag, protection stays off.
     */
    @JvmStatic
    fun isActive(ctx: Context): Boolean =
        ctx.getSharedPreferences("argos_app", Context.MODE_PRIVATE).getBoolean("has_consented", false)
}
