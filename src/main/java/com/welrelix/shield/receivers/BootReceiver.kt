package com.welrelix.shield.receivers

import logging.AppLogger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.welrelix.shield.services.ArgosMonitorService

import safety.SafetyGate

/** משחזרת את ArgosMonitorService אחרי הפעלה מחדש — אבל רק אם ההגנה פעילה ולא בהשתקה */
class BootReceiver : BroadcastReceiver() {
    /**
     * Restores ArgosMonitorService after boot only if protection is on, the kill switch is off and
     * no temporary or emergency mute is still running.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        try {
            val safetyPrefs = context.getSharedPreferences("argos_safety", Context.MODE_PRIVATE)
            // אל תפעיל אם: ההגנה כבויה (ע"י המשתמש), או מתג קשיח, או בהשתקה זמנית / מצב חירום
            val protectionOn = SafetyGate.isActive(context)
            val hardOff = safetyPrefs.getBoolean("kill_switch_active", false)
            val tempUntil = safetyPrefs.getLong("temp_disabled_until", 0L)
            val emergencyUntil = safetyPrefs.getLong("emergency_mode_until", 0L)
            val now = System.currentTimeMillis()
            // Any one condition blocks the restart. The "until" values are epoch millis, so the
            // default 0 never blocks and an expired stamp lets the service start.
            if (!protectionOn || hardOff || now < tempUntil || now < emergencyUntil) {
                AppLogger.log(context, "Boot received but ARGOS is disabled by user")
                return
            }
            ArgosMonitorService.start(context)
            AppLogger.log(context, "ArgosMonitorService restarted after boot")
        } catch (e: Exception) {
            // Logging can itself throw here, so it is wrapped again to keep every failure inside
            // onReceive.
            try { AppLogger.log(context, "BootReceiver guarded: " + e.message) } catch (x: Exception) {}
        }
    }
}
