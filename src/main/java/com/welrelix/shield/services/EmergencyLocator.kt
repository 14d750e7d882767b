package com.welrelix.shield.services

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.function.Consumer

/**
 * Best-effort location for emergencies: the newest last-known fix of every
 * provider, a one-shot fresh fix, a Hebrew "where is my phone?" answer and a
 * last-gasp report when the phone is about to go dark.
 *
 * Everything here is best-effort and wrapped in try/catch: missing
 * permission, disabled location services, or an absent provider must never
 * crash the caller — we just skip the location line.
 */
object EmergencyLocator {

    /** A last-known fix older than this is not reported as the current position. */
    private const val RECENT_FIX_MS = 30 * 60_000L

    /** One coordinate candidate from a single provider. */
    data class LocSource(
        val source: String,
        val lat: Double,
        val lon: Double,
        val accuracyM: Float,
        val ageMs: Long
    )

    /**
     * Hebrew one-line answer to "where is my phone?", or null on failure.
     * With location permission a fresh one-shot fix is requested in the
     * background, while the answer comes right away from what is cached.
     */
    fun quickLocationHe(ctx: Context): String? = try {
        // KnownPlaces wins: a named place beats raw coordinates.
        val known = KnownPlaces.currentPlaceLabel(ctx)
        if (known != null) {
            "נמצא ליד: $known"
        } else {
            var approx: String? = null
            if (hasLocationPerm(ctx)) {
                val loc = lastKnown(ctx)
                // A cached fix counts only if it is at most 30 minutes old. For example, a fix
                // from 31 minutes ago falls through to the last-seen text.
                if (loc != null && System.currentTimeMillis() - loc.time <= RECENT_FIX_MS) {
                    // A fresh fix is requested in both branches. The answer is still built from
                    // the cache, and the new fix arrives later through requestFreshFix's callback.
                    requestFreshFix(ctx)
                    approx = "מיקום משוער: ${mapLink(loc)}"
                } else {
                    requestFreshFix(ctx)
                }
            }
            // With no recent coordinates, this falls back to the stored last-seen text. The "אין
            // עדיין" prefix marks that nothing has been seen yet.
            approx ?: KnownPlaces.lastSeenHe(ctx).let { lastSeen ->
                // Nothing seen yet: describe the network context instead.
                if (lastSeen.startsWith("אין עדיין")) NetworkContextMonitor.describeHe(ctx) else lastSeen
            }
        }
    } catch (_: Exception) {
        // Any failure, such as a missing service or a KnownPlaces error, yields null rather than a
        // partial answer.
        null
    }

    /**
     * Walks gps→network→passive `getLastKnownLocation` and returns the newest
     * non-null fix, or null if no provider has one. Never throws.
     */
    private fun lastKnown(context: Context): Location? = try {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (lm == null) {
            null
        } else {
            var best: Location? = null
            for (provider in listOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
            )) {
                // A provider that throws (absent, or a security error) is treated like one with no
                // fix, so the remaining providers are still tried.
                val loc = try { lm.getLastKnownLocation(provider) } catch (_: Exception) { null }
                // Newest wins by Location.time, not by accuracy. A passive fix can beat an older
                // GPS fix.
                if (loc != null && (best == null || loc.time > best.time)) best = loc
            }
            best
        }
    } catch (_: Exception) {
        null
    }

    /** `https://maps.google.com/?q=<lat>,<lon>` with 5-decimal precision. */
    fun mapLink(loc: Location): String =
        "https://maps.google.com/?q=${"%.5f".format(Locale.US, loc.latitude)},${"%.5f".format(Locale.US, loc.longitude)}"

    /**
     * Asks the gps and network providers for one fresh fix each; every fix is
     * stored as the last-seen place and reported via [ThreatReporter].
     */
    fun requestFreshFix(ctx: Context) {
        try {
            if (!hasLocationPerm(ctx)) return
            // The application context is used because the callbacks may outlive the caller's
            // context.
            val lm = ctx.applicationContext.getSystemService(Context.LOCATION_SERVICE)
                as? LocationManager ?: return

            // Each provider that answers calls this. With both enabled, the last-seen place and
            // the report can be written twice.
            val onFix: (Location) -> Unit = { loc ->
                try {
                    KnownPlaces.setLastSeen(
                        ctx, "מיקום מדויק (${mapLink(loc)})",
                        System.currentTimeMillis(), loc.provider ?: LocationManager.GPS_PROVIDER
                    )
                    ThreatReporter.reportLocation(ctx, loc.latitude, loc.longitude)
                } catch (_: Exception) {}
            }

            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                // A disabled provider would never deliver a one-shot fix, so it is skipped instead
                // of being left registered.
                val enabled = try { lm.isProviderEnabled(provider) } catch (_: Exception) { false }
                if (!enabled) continue
                // getCurrentLocation needs API 30 (R). Older releases use requestSingleUpdate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Give up on the one-shot request after 30 s.
                    val cancel = CancellationSignal()
                    // The timer runs on the main looper, so the cancel fires even if the caller's
                    // thread has exited. Cancelling after delivery is harmless.
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            cancel.cancel()
                        } catch (_: Exception) {
                        }
                    }, 30_000L)
                    // The callback runs on the main thread. A null location means no fix was
                    // obtained or the request was cancelled, and it is ignored.
                    @Suppress("UNCHECKED_CAST")
                    lm.getCurrentLocation(provider, cancel, ctx.mainExecutor,
                        LocationConsumer(onFix) as Consumer<Location>)
                } else {
                    // Older releases: single update, unregistered after the first fix.
                    @Suppress("DEPRECATION")
                    lm.requestSingleUpdate(provider, object : LocationListener {
                        override fun onLocationChanged(loc: Location) {
                            onFix(loc)
                            // This removes the listener explicitly after the first fix. A failure
                            // here is ignored so the fix still counts.
                            try { lm.removeUpdates(this) } catch (_: Exception) {}
                        }
                        @Deprecated("Deprecated in Java")
                        override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                        override fun onProviderEnabled(p: String) {}
                        override fun onProviderDisabled(p: String) {}
                    }, Looper.getMainLooper())
                }
            }
        } catch (_: Exception) {}
    }

    /** Body of the one-shot fix callback: a non-null fix goes to [locator]. */
    @JvmStatic
    fun onLocation(locator: (Location) -> Unit, loc: Location?) {
        if (loc != null) locator(loc)
    }

    /** True when ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION is granted. */
    fun hasLocationPerm(ctx: Context): Boolean = try {
        // Either permission is enough. A coarse-only grant still passes, so fixes may be
        // approximate.
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    } catch (_: Exception) {
        false
    }

    /**
     * Last-gasp capture: reports every provider's fix, the current place and
     * the network state, sends a battery-critical family alert for the
     * shutdown / battery_low reasons, and requests one fresh fix when
     * permission allows. Never throws.
     */
    fun lastGasp(ctx: Context, reason: String) {
        try {
            // This reads only cached fixes, so it returns at once. That matters when the phone may
            // lose power moments later.
            val all = captureAllSources(ctx)
            val place = try { KnownPlaces.currentPlaceLabel(ctx) } catch (_: Exception) { null }
            // "?" marks an unknown network state, so the report is still sent.
            val net = try { NetworkContextMonitor.refresh(ctx).name } catch (_: Exception) { "?" }

            // This is reported before the family SMS and the fresh-fix request, so the slower
            // steps cannot delay or block it.
            ThreatReporter.reportLastGasp(ctx, reason, all, place, net)

            // Only the terminal reasons alert the family.
            if (reason == "shutdown" || reason == "battery_low") {
                // The SMS failure is isolated so the fresh-fix request below still runs.
                try {
                    WellnessSmsSender.sendFamilyAlert(
                        ctx, WellnessSmsSender.AlertKind.BATTERY_CRITICAL, null
                    )
                } catch (_: Exception) {}
            }

            // This is a best-effort extra. The fix may never arrive if the device shuts down
            // first.
            if (hasLocationPerm(ctx)) requestFreshFix(ctx)
        } catch (_: Exception) {}
    }

    /**
     * One entry per provider that has a cached fix: gps, network, passive, in that order. The list
     * is empty without permission or on error. An accuracy of -1 means the fix has none. The age
     * is measured from the wall clock, so a fix stamped 5 s ago gives ageMs 5000.
     */
    fun captureAllSources(ctx: Context): List<LocSource> {
        val out = mutableListOf<LocSource>()
        try {
            if (!hasLocationPerm(ctx)) return out
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return out
            val now = System.currentTimeMillis()
            for (provider in listOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
            )) {
                val loc = try { lm.getLastKnownLocation(provider) } catch (_: Exception) { null }
                if (loc != null) {
                    out.add(LocSource(
                        provider, loc.latitude, loc.longitude,
                        if (loc.hasAccuracy()) loc.accuracy else -1f, now - loc.time
                    ))
                }
            }
        } catch (_: Exception) {}
        return out
    }
}
