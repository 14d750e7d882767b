/*
 * Reads SensorBrain's carry|posture|activity tag on each call and reports a sensor sample through
 * EventLogger when the tag changes or six calls pass without a report, unless the learn_sampling
 * preference is off.
 */
package com.welrelix.shield.services

import android.content.Context
import app.api.EventLogger

/**
 * Records the sensor context tag: emits when the tag changes, and otherwise as a
 * low-volume heartbeat every [HEARTBEAT_TICKS] observations.
 */
object SensorContextSampler {
    @Volatile private var lastTag = ""
    /**
     * Starting at the heartbeat count makes the first observe emit.
     */
    @Volatile private var ticksSinceEmit = 6

    private const val HEARTBEAT_TICKS = 6

    fun observe(ctx: Context) {
        try {
            if (!ctx.getSharedPreferences("argos_features", Context.MODE_PRIVATE).getBoolean("learn_sampling", true)) return
        } catch (_: Exception) { return }

        var tag = ""
        try {
            try {
                // Passing false leaves SensorBrain's transition count uncleared.
                val features = SensorBrain.features(false)
                tag = "${features.carry}|${features.posture}|${features.activity}"
            } catch (_: Exception) {}

            ticksSinceEmit++
            if (tag != lastTag || ticksSinceEmit >= HEARTBEAT_TICKS) {
                EventLogger.reportSensorSample(ctx)
                lastTag = tag
                ticksSinceEmit = 0
            }
        } catch (_: Exception) {}
    }
}
