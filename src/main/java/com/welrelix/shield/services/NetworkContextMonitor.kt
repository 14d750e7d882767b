/*
 * Classifies the device's current network link into a coarse presence state and stores it in
 * shared preferences. refresh runs compute against ConnectivityManager and TelephonyManager and
 * saves the enum name. current and describeHe only read that saved value, so they report UNKNOWN
 * until refresh has run at least once. hasCellular and isOffline query the live network directly
 * and leave the saved state alone.
 */
package com.welrelix.shield.services

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

object NetworkContextMonitor {

    private const val PREFS = "argos_wellness"
    private const val KEY_PRESENCE = "presence_state"

    /**
     * Compared against the first three digits of the network operator code; any other non-blank
     * value counts as abroad.
     */
    private const val HOME_MCC = "425"

    enum class Presence { UNKNOWN, HOME, AWAY, ABROAD, OFFLINE }

    /**
     * Maps the last saved state, not a fresh reading, to a Hebrew label.
     */
    fun describeHe(ctx: Context): String = when (current(ctx)) {
        Presence.HOME -> "כנראה בבית (מחובר ל-WiFi)"
        Presence.AWAY -> "כנראה מחוץ לבית (רשת סלולרית)"
        Presence.ABROAD -> "כנראה בחו\"ל (נדידה)"
        Presence.OFFLINE -> "לא מחובר לרשת כרגע"
        Presence.UNKNOWN -> "לא ידוע"
    }

    @Suppress("DEPRECATION")
    private fun compute(ctx: Context): Presence {
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork
            val caps = cm.getNetworkCapabilities(active)
            val wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            val cell = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
            val eth = caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
            // A missing active network, or one with none of these three transports, counts as
            // offline.
            if (caps == null || (!wifi && !cell && !eth)) return Presence.OFFLINE

            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val roaming = try { tm?.isNetworkRoaming == true } catch (_: Exception) { false }
            val operator = try { tm?.networkOperator } catch (_: Exception) { null } ?: "" // MCC is the first 3 digits
            val mcc = if (operator.length >= 3) operator.substring(0, 3) else ""
            // Abroad wins over every transport: operator "31026" gives mcc "310", which differs
            // from HOME_MCC, so the result is ABROAD even on WiFi. An empty operator string leaves
            // mcc blank, and then only the roaming flag decides.
            val abroad = roaming || (mcc.isNotBlank() && mcc != HOME_MCC)
            when {
                abroad -> Presence.ABROAD
                // Ethernet is grouped with WiFi as a home link.
                wifi || eth -> Presence.HOME
                cell -> Presence.AWAY
                else -> Presence.UNKNOWN
            }
        } catch (_: Exception) {
            Presence.UNKNOWN
        }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Last stored presence; reads prefs only. */
    fun current(ctx: Context): Presence = try {
        // A missing key falls back to UNKNOWN. A saved string that is not an enum name makes
        // valueOf throw, which also yields UNKNOWN.
        Presence.valueOf(prefs(ctx).getString(KEY_PRESENCE, Presence.UNKNOWN.name) ?: Presence.UNKNOWN.name)
    } catch (_: Exception) { Presence.UNKNOWN }

    fun hasCellular(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
    } catch (_: Exception) { false }

    fun isOffline(ctx: Context): Boolean = try {
        // Runs a full live compute instead of reading the saved state, and does not save the
        // result.
        compute(ctx) == Presence.OFFLINE
    } catch (_: Exception) { false }

    /** Recompute + persist. */
    fun refresh(ctx: Context): Presence {
        val p = compute(ctx)
        // Save failures are swallowed, so the freshly computed value is still returned.
        try { prefs(ctx).edit().putString(KEY_PRESENCE, p.name).apply() } catch (_: Exception) {}
        return p
    }
}
