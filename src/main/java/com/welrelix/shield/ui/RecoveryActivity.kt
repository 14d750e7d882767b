/*
 * Acts as an emergency stop for the app. As soon as the activity is created, it sets a kill-switch
 * flag in the argos_safety preferences and stops ArgosMonitorService. It then shows a dialog that
 * cannot be dismissed without pressing one of its buttons. The two companion functions handle
 * those choices: one opens the app's system details page and then finishes the activity, and the
 * other just finishes it.
 */
package com.welrelix.shield.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.welrelix.shield.services.ArgosMonitorService

class RecoveryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val prefs = applicationContext.getSharedPreferences("argos_safety", Context.MODE_PRIVATE)
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // code reading the same preferences sees the flag immediately. Re-creating the activity
        // writes true again, which changes nothing.
        prefs.edit().putBoolean("kill_switch_active", true).apply()
        
        // Disable services immediately
        try {
            // A failure to stop the service is only logged, so the dialog is still shown.
            applicationContext.stopService(Intent(applicationContext, ArgosMonitorService::class.java))
        } catch (e: Exception) {
            Log.e("ArgosSafety", "Failed to stop services", e)
        }

        // setCancelable(false) blocks dismissal by back press or an outside tap, so the user must
        // pick a button.
        AlertDialog.Builder(this)
            .setTitle("מצב התאוששות")
            .setMessage("ARGOS כובה זמנית. תוכל להסיר את האפליקציה דרך הגדרות המערכת. ללחוץ עכשיו?")
            .setCancelable(false)
            .setPositiveButton("פתח הגדרות", RecoveryDialogClickListener(this, 0))
            .setNegativeButton("סגור", RecoveryDialogClickListener(this, 1))
            .show()
    }

    companion object {
        /** "Open settings": the system page of this app, from where it can be uninstalled. */
        @JvmStatic
        fun onOpenSettingsClick(activity: RecoveryActivity, dialog: DialogInterface, which: Int) {
                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // The package: URI names this app, so the details page opens for it rather than
                // for another app.
                intent.data = Uri.parse("package:${activity.packageName}")
                activity.startActivity(intent)
                // Finishing after the launch means returning from settings does not show the
                // recovery dialog again.
                activity.finish()
        }

        /** "Close". */
        @JvmStatic
        fun onCloseClick(activity: RecoveryActivity, dialog: DialogInterface, which: Int) {
            activity.finish()
        }
    }
}
