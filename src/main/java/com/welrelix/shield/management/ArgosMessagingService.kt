/*
 * Turns incoming push messages into on-screen alerts and uploads this phone's push token for the
 * watched device. onNewToken and syncToken both need the watching flag, the watched device UUID
 * and the watcher token from DevicePreferences, and they hand these with the push token to a
 * TokenUploadTask on a new thread. registerDevice is syncToken under another name.
 */
package com.welrelix.shield.management

import alerts.showAlert
import android.content.Context
import app.api.TokenUploadTask
import com.welrelix.shield.services.DevicePreferences
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM messages and handles token rotation. */
class ArgosMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        try {
            val notification = message.notification
            // With no notification part, the title falls back to "ARGOS" and the body to the data
            // payload's "body" key, then to empty.
            val title = notification?.title ?: "ARGOS"
            val body  = notification?.body
                ?: message.data["body"]
                ?: ""
            // A blank body shows nothing, so a data-only message without "body" is dropped
            // silently.
            if (!body.isBlank()) showAlert(applicationContext, title, body)
        } catch (_: Exception) {}
    }

    override fun onNewToken(token: String) {
        try {
            val ctx = applicationContext
            if (!DevicePreferences.isWatching(ctx)) return
            val watchedUuid = DevicePreferences.getWatchedDeviceUuid(ctx) ?: return
            val watcherToken = DevicePreferences.getWatcherToken(ctx) ?: return
            // The upload runs on a plain thread, and no result comes back to this method.
            Thread(TokenUploadTask(ctx, watchedUuid, watcherToken, token)).start()
        } catch (_: Exception) {}
    }

    companion object {
        /** Fetches the current FCM token and uploads it for the watched device (watcher side). */
        fun syncToken(ctx: Context) {
            val app = ctx.applicationContext
            if (!DevicePreferences.isWatching(app)) return
            // The listener runs later, so the UUID and watcher token are read when the token
            // arrives; if either has been cleared by then, nothing is uploaded.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                try {
                    val watchedUuid = DevicePreferences.getWatchedDeviceUuid(app) ?: return@addOnSuccessListener
                    val watcherToken = DevicePreferences.getWatcherToken(app) ?: return@addOnSuccessListener
                    Thread(TokenUploadTask(app, watchedUuid, watcherToken, token)).start()
                } catch (_: Exception) {}
            }
        }

        /** Registers this watcher phone for push right after pairing. */
        fun registerDevice(ctx: Context) = syncToken(ctx)
    }
}
