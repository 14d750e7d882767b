/*
 * Watches for a SIM change and a critically low battery, and reports both to the family by SMS
 * while protection is enabled. checkSim compares the current SIM identity, built by currentSim
 * from the operator code and name, against a trusted identity kept in preferences. It adopts the
 * first ready SIM silently and replaces the trusted value after each change. checkBattery alerts
 * at 8% or less while the phone is not charging and not in the night phase. Every public function
 * catches its exceptions, so failures give defaults instead of crashes.
 */
package com.welrelix.shield.services

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager
import android.telephony.TelephonyManager

/**
 * argosShield — защита самого телефона пользователя: смена SIM-карты и критический
 * заряд батареи сообщаются семье по SMS.
 */
object DeviceTheftMonitor {

    private const val PREFS = "argos_wellness"
    private const val KEY_DEVICE_PROTECTION = "device_protection_enabled"
    private const val KEY_TRUSTED_SIM = "trusted_sim_identity"
    private const val BATTERY_CRITICAL_PCT = 8

    fun isEnabled(ctx: Context): Boolean {
        // Protection defaults to on, both when the flag was never set and when reading it fails.
        return try { prefs(ctx).getBoolean(KEY_DEVICE_PROTECTION, true) } catch (e: Exception) { true }
    }

    fun setEnabled(ctx: Context, on: Boolean) {
        try { prefs(ctx).edit().putBoolean(KEY_DEVICE_PROTECTION, on).apply() } catch (e: Exception) {}
    }

    /** Запомнить текущую SIM-карту как доверенную. */
    fun trustCurrentSim(ctx: Context) {
        try {
            val (ready, identity) = currentSim(ctx)
            // Unlike checkSim, this accepts the "|" identity of a SIM with no operator data.
            if (ready && !identity.isBlank()) {
                prefs(ctx).edit().putString(KEY_TRUSTED_SIM, identity).apply()
            }
        } catch (e: Exception) {}
    }

    /** При смене SIM-карты сообщает семье и запоминает новую карту как доверенную. */
    fun checkSim(ctx: Context) {
        try {
            if (!isEnabled(ctx)) return
            val (ready, identity) = currentSim(ctx)
            // An identity of "|" means both the operator code and the name were empty, leaving
            // nothing meaningful to compare.
            if (ready && !identity.isBlank() && identity != "|") {
                val p = prefs(ctx)
                val trusted = p.getString(KEY_TRUSTED_SIM, "") ?: ""
                // Первая готовая карта становится доверенной без тревоги.
                if (trusted.isBlank()) {
                    p.edit().putString(KEY_TRUSTED_SIM, identity).apply()
                    return
                }
                if (identity != trusted) {
                    // The trusted identity is updated even without a family phone. Each change is
                    // therefore reported at most once, and switching back to the old SIM counts as
                    // a new change.
                    if (!InactivityMonitor.getFamilyPhone(ctx).isBlank()) {
                        // carrierName reads the operator name of the SIM now inserted, which may
                        // be empty.
                        WellnessSmsSender.sendFamilyAlert(ctx, WellnessSmsSender.AlertKind.SIM_CHANGED,
                                carrierName(ctx))
                    }
                    p.edit().putString(KEY_TRUSTED_SIM, identity).apply()
                }
            }
        } catch (e: Exception) {}
    }

    /** Сообщает семье о критическом заряде батареи (не ночью и не во время зарядки). */
    fun checkBattery(ctx: Context) {
        try {
            if (!isEnabled(ctx)) return
            // The cheap preference and phase checks run before the battery broadcast is queried.
            if (InactivityMonitor.getFamilyPhone(ctx).isBlank()) return
            if (InactivityMonitor.currentPhase(ctx) == InactivityMonitor.Phase.NIGHT) return
            val i = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
            val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // Only charging and full are excluded, so an unknown or missing status still allows
            // the alert; level and scale must be valid before dividing.
            if (status != BatteryManager.BATTERY_STATUS_CHARGING && status != BatteryManager.BATTERY_STATUS_FULL &&
                    level >= 0 && scale > 0) {
                // This is an integer percentage; e.g. level 15 of scale 200 gives 7, which falls
                // within 0..8.
                val pct = level * 100 / scale
                // sendFamilyAlert throttles BATTERY_CRITICAL, so while the battery stays at or
                // below 8% the family gets one SMS per 12 hours.
                if (pct in 0..BATTERY_CRITICAL_PCT) {
                    WellnessSmsSender.sendFamilyAlert(ctx, WellnessSmsSender.AlertKind.BATTERY_CRITICAL,
                            "$pct%")
                }
            }
        } catch (e: Exception) {}
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Готова ли SIM-карта и её идентификатор «оператор|название оператора». */
    private fun currentSim(ctx: Context): Pair<Boolean, String> =
        try {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val state = tm.simState
            val operator = try { tm.simOperator ?: "" } catch (e: Exception) { "" }
            val operatorName = try { tm.simOperatorName ?: "" } catch (e: Exception) { "" }
            // Readiness comes only from SIM_STATE_READY; the identity is the operator code, a
            // pipe, then the operator name, or "|" with no data.
            Pair(state == TelephonyManager.SIM_STATE_READY, "$operator|$operatorName")
        } catch (e: Exception) {
            // Any failure reports not ready with a blank identity, which both callers ignore.
            Pair(false, "")
        }

    fun carrierName(ctx: Context): String =
        try {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.simOperatorName ?: ""
        } catch (e: Exception) {
            ""
        }
}
