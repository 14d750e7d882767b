/*
 * Handles two broadcast actions that switch monitoring off or back on. They do this by setting
 * kill_switch_active in the argos_safety preferences, the same flag BootReceiver checks before
 * restarting the service after boot.
 */
package com.welrelix.shield.receivers

import logging.AppLogger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.welrelix.shield.services.ArgosMonitorService

/** מקבל broadcasts אימרגנסי להשבתה/הפעלה של ARGOS */
class EmergencyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.welrelix.shield.EMERGENCY_DISABLE" -> {
                val safetyPrefs = context.getSharedPreferences("argos_safety", Context.MODE_PRIVATE)
                safetyPrefs.edit().putBoolean("kill_switch_active", true).apply()
                // The service is stopped both directly and through ArgosMonitorService.stop; a
                // failure of the direct stop is only logged.
                try { context.stopService(Intent(context, com.welrelix.shield.services.ArgosMonitorService::class.java)) } catch (e: Exception) { Log.e("ArgosSafety", "Failed to stop services", e) }
                ArgosMonitorService.stop(context)
                AppLogger.log(context, "Emergency disable broadcast received")
            }
            "com.welrelix.shield.RE_ENABLE" -> {
                // Re-enabling clears only the kill switch and starts the service; it does not
                // consult SafetyGate or the temporary and emergency time limits that BootReceiver
                // checks.
                context.getSharedPreferences("argos_safety", Context.MODE_PRIVATE).edit().putBoolean("kill_switch_active", false).apply()
                ArgosMonitorService.start(context)
                AppLogger.log(context, "Re-enable broadcast received")
            }
        }
    }
}
