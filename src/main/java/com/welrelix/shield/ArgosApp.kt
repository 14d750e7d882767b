/*
 * Runs once per process start and sets up app-wide state in a fixed order. The crash handler goes
 * in first so later failures are caught. Then come notification channels on Android 8 and later,
 * the safety manager and three 15-minute WorkManager jobs. After those are Firebase and token
 * sync, the monitor service when consent and an integrity check allow it, and a background resend
 * of a crash report saved earlier. Many steps sit in their own try block, so one failing step does
 * not stop the rest. onTrimMemory drops shared caches when memory runs low.
 */
package com.welrelix.shield

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import app.api.DeferredRunnable
import app.crash.CrashReportHandler
import cache.CacheManager
import com.welrelix.shield.management.ArgosMessagingService
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.welrelix.shield.services.NotificationChannels
import logging.AppLogger
import safety.SafetyManager

/**
 * Argos Shield Application.
 *
 * Entry point for all app-wide initialization:
 * - Global crash handler
 * - Notification channel setup
 * - Periodic background work scheduling
 * - Firebase initialization
 * - Foreground monitor service start
 */
open class ArgosApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // Install global crash handler FIRST (before any other init can crash)
        try {
            // The handler already installed is passed to CrashReportHandler rather than discarded.
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(CrashReportHandler(this, previousHandler))
        } catch (e: Exception) {}

        // Create notification channels
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Channels exist only from API 26 (O). Older versions skip this block.
            val notificationManager = getSystemService(android.content.Context.NOTIFICATION_SERVICE)
                    as android.app.NotificationManager

            // Scan channel
            val scanChannel = NotificationChannels.createScanChannel(
                getString(R.string.notification_channel_scan)
            ).apply {
                description = getString(R.string.notification_channel_scan_desc)
            }
            // Only the scan channel goes through applyChannelSettings. The alert channel keeps
            // whatever createAlertChannel set.
            NotificationChannels.applyChannelSettings(scanChannel)
            // Creating a channel whose id already exists keeps the user's changed settings, so
            // repeating this on every start does not reset them.
            notificationManager.createNotificationChannel(scanChannel)

            // Critical alert channel
            val alertChannel = NotificationChannels.createAlertChannel(
                getString(2131755223)
            ).apply {
                description = getString(2131755224)
            }
            notificationManager.createNotificationChannel(alertChannel)
        }

        // Initialize the safety manager before scheduling any work
        val safetyManager = SafetyManager(applicationContext)
        // This same instance is reused later for verifyIntegrity, before the monitor service may
        // start.
        safetyManager.init()

        // Schedule Remote Heartbeat (every 15 minutes, only when connected)
        val heartbeatRequest = androidx.work.PeriodicWorkRequestBuilder<com.welrelix.shield.management.HeartbeatWorker>(15, java.util.concurrent.TimeUnit.MINUTES)
            .setConstraints(
                androidx.work.Constraints.Builder()
                    .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // KEEP plus the unique name means later app starts leave an existing schedule alone
        // instead of adding a second job. 15 minutes is WorkManager's minimum periodic interval.
        androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "argos_heartbeat",
            androidx.work.ExistingPeriodicWorkPolicy.KEEP,
            heartbeatRequest
        )

        // Wellness Check
        try {
            // Unlike the heartbeat and family-watch jobs, this request has no network constraint,
            // so it can run offline.
            val wellnessCheckRequest = androidx.work.PeriodicWorkRequestBuilder<com.welrelix.shield.services.WellnessCheckWorker>(
                15, java.util.concurrent.TimeUnit.MINUTES
            ).build()
            androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "argos_wellness_check",
                androidx.work.ExistingPeriodicWorkPolicy.KEEP,
                wellnessCheckRequest
            )
        } catch (e: Exception) {
            // The failure is only logged, and setup carries on.
            AppLogger.log(applicationContext, "Failed to schedule wellness check: ${e.message}")
        }

        // Schedule Family Watch periodic push (every 15 minutes, only when connected)
        try {
            val familyWatchRequest = androidx.work.PeriodicWorkRequestBuilder<
                com.welrelix.shield.management.FamilyWatchWorker>(15, java.util.concurrent.TimeUnit.MINUTES)
                .setConstraints(
                    androidx.work.Constraints.Builder()
                        .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                        .build()
                )
                .build()
            androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "argos_family_watch",
                androidx.work.ExistingPeriodicWorkPolicy.KEEP,
                familyWatchRequest
            )
        } catch (e: Exception) {
            // Non-critical
        }

        // Initialize Firebase with explicit options when no app exists yet
        try {
            // If an app already exists, for example from default resource-based initialization, a
            // second initializeApp for the default name would throw, so it is skipped.
            if (FirebaseApp.getApps(this).isEmpty()) {
                val options = FirebaseOptions.Builder()
                    .setApplicationId("YOUR_FIREBASE_APP_ID")
                    .setApiKey("YOUR_FIREBASE_API_KEY")
                    .setGcmSenderId("YOUR_GCM_SENDER_ID")
                    .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                    .build()
                FirebaseApp.initializeApp(this, options)
            }
        } catch (e: Exception) {}

        // Sync the messaging token
        try {
            // This runs after the Firebase block. Any exception it throws is ignored.
            ArgosMessagingService.syncToken(this)
        } catch (e: Exception) {}

        // Start the foreground monitor service once consent is given and verification passes
        if (getSharedPreferences("argos_app", android.content.Context.MODE_PRIVATE).getBoolean("has_consented", false) &&
            safetyManager.verifyIntegrity()
        ) {
            // The start needs both the stored consent flag (false when it was never written) and
            // verifyIntegrity to pass. Because of &&, verifyIntegrity is not called at all without
            // consent.
            try {
                com.welrelix.shield.services.ArgosMonitorService.start(applicationContext)
            } catch (e: Exception) {
                AppLogger.log(applicationContext, "Failed to start MonitorService: ${e.message}")
            }
        }

        // Flush a crash report left pending by a previous run
        try {
            val crashPrefs = applicationContext.getSharedPreferences("argos_crash", Context.MODE_PRIVATE)
            val pendingStack = crashPrefs.getString("pending_stack", null)
            // A value under pending_stack marks a report from an earlier run that was not sent.
            // The message falls back to an empty string when missing.
            if (pendingStack != null) {
                val pendingMsg = crashPrefs.getString("pending_msg", "") ?: ""
                // A new thread keeps onCreate from blocking on the send. The prefs object is
                // handed over too, and the trailing 0 is passed unchanged.
                Thread(DeferredRunnable(applicationContext, pendingMsg, pendingStack, crashPrefs, 0)).start()
            }
        } catch (e: Exception) { /* Never crash on startup */ }

        AppLogger.log(applicationContext, "ArgosApp initialized")
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Level 5 (RUNNING_MODERATE) does nothing. Levels 10, 15, 20 (UI_HIDDEN) and the
        // background levels all release the caches.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            try {
                CacheManager.getInstance().cache.clear()
            } catch (e: Exception) {}
            try {
                // This clears the singleton reference, so FraudPatternMatcher.getInstance builds a
                // fresh matcher on the next detect.
                com.welrelix.shield.detection.FraudPatternMatcher.releaseCache()
            } catch (e: Exception) {}
            try {
                // The log call has its own try, so a logging failure cannot escape onTrimMemory.
                AppLogger.log(applicationContext, "onTrimMemory level=$level -> released caches")
            } catch (e: Exception) {}
        }
    }
}
