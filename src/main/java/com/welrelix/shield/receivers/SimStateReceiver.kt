/*
 * On each broadcast it receives, runs DeviceTheftMonitor.checkSim on a new thread unless the
 * feature_master switch in argos_features is off.
 */
package com.welrelix.shield.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.welrelix.shield.services.DeviceTheftMonitor

/** בודק את מצב ה-SIM ברקע כשמתקבל שינוי במצב ה-SIM. */
class SimStateReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Exceptions from the check are dropped so the worker thread ends quietly.
         */
        private fun checkSim(ctx: Context) {
            try {
                DeviceTheftMonitor.checkSim(ctx)
            } catch (e: Exception) {}
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val ctx = context?.applicationContext ?: return
        // A missing key and an error while reading preferences both count as enabled.
        val enabled = try {
            ctx.getSharedPreferences("argos_features", Context.MODE_PRIVATE).getBoolean("feature_master", true)
        } catch (e: Exception) {
            true
        }
        if (!enabled) return
        try {
            Thread { checkSim(ctx) }.start()
        } catch (e: Exception) {}
    }
}
