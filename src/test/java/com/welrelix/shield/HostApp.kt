package com.welrelix.shield

import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer

/**
 * ArgosApp as the host starts it. A device runs the manifest's androidx-startup provider
 * (WorkManager's initializer) before Application.onCreate; Robolectric does not, so this does it.
 */
class HostApp : ArgosApp() {
    override fun onCreate() {
        // WorkManager must exist before super.onCreate enqueues its work.
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer::class.java)
        super.onCreate()
    }
}
