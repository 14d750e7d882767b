/*
 * Treats screen-on and user-present broadcasts alike as signs that the owner is using the phone.
 * Each one records an interaction with InactivityMonitor and marks the owner active in
 * EventContext, so an unlock that follows screen-on records twice.
 */
package com.welrelix.shield.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.welrelix.shield.services.EventContext
import com.welrelix.shield.services.InactivityMonitor

class ScreenInteractionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        try {
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> {
                    InactivityMonitor.recordInteraction(context)
                    EventContext.markOwnerActive() // context-aware: אתה פעיל
                }
                Intent.ACTION_USER_PRESENT -> {
                    InactivityMonitor.recordInteraction(context)
                    EventContext.markOwnerActive()
                }
            }
        } catch (e: Exception) {
            // Never crash
        }
    }
}
