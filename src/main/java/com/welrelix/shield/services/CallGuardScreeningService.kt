package com.welrelix.shield.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.telecom.Call
import android.telecom.CallScreeningService
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.welrelix.shield.R
import com.welrelix.shield.ui.components.Lang
import safety.SafetyGate

/**
 * "If you don't recognise the number — don't answer."
 *
 * Uses CallScreeningService but never rejects calls (never sets Disallow) — it only
 * posts a pre-call warning card for incoming calls from numbers that aren't in the
 * contacts, or from withheld numbers. Nothing is sent anywhere.
 */
class CallGuardScreeningService : CallScreeningService() {

    /**
     * Two separate try blocks: the call is allowed first, so a failure in the warning logic can
     * never hold the call or leave it unanswered.
     */
    override fun onScreenCall(callDetails: Call.Details) {
        try {
            // Never reject — allow every call, then possibly show the pre-call card.
            respondToCall(callDetails, CallScreeningService.CallResponse.Builder().build())
        } catch (_: Exception) {
        }

        // Call direction is only readable from API 29. On older versions every screened call goes
        // on to the checks below.
        try {
            // Only incoming calls are screened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                callDetails.callDirection != Call.Details.DIRECTION_INCOMING
            ) return

            // Master switch — when all features are off, do nothing here.
            try {
                val features = applicationContext.getSharedPreferences(
                    "argos_features", Context.MODE_PRIVATE
                )
                // A missing preference counts as enabled, so the card works before any feature
                // settings are saved.
                if (!features.getBoolean("feature_master", true)) return
            } catch (_: Exception) {}

            // Safety gate: off in kill-switch, temporary-disable and emergency-mode states.
            val safety = applicationContext.getSharedPreferences("argos_safety", Context.MODE_PRIVATE)
            // Both timestamps default to 0, so they only block while a stored end time is still in
            // the future. The wall clock is used here because these are stored absolute times.
            if (!SafetyGate.isActive(applicationContext) ||
                safety.getBoolean("kill_switch_active", false) ||
                System.currentTimeMillis() < safety.getLong("temp_disabled_until", 0L) ||
                System.currentTimeMillis() < safety.getLong("emergency_mode_until", 0L)
            ) {
                return
            }

            // A null or blank number means a withheld caller. It skips the contacts check and
            // always gets the card, subject to the debounce.
            val number = callDetails.handle?.schemeSpecificPart
            // The user's own contacts are trusted — never nag about a saved number. Without
            // contacts access a visible number can't be checked, so no card is shown.
            // Contacts are read and compared on-device only.
            if (!number.isNullOrBlank()) {
                // Without contacts permission every caller would look unknown, so no card is
                // posted rather than a false warning for saved numbers.
                if (!canReadContacts()) return
                if (isInContacts(number)) return
            }
            // Warn at most once per number per debounce window.
            if (recentlyWarned(number)) return

            postPreCard(number)
        } catch (_: Exception) {
            // Never crash the call path.
        }
    }

    private fun postPreCard(number: String?) {
        try {
            val nm = getSystemService(NotificationManager::class.java) ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                nm.getNotificationChannel(CHANNEL) == null
            ) {
                // Created only when missing, so a user's changed importance for this channel is
                // not overwritten.
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        getString(R.string.notif_channel_threats),
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
            val who = if (number.isNullOrBlank())
                Lang.t(applicationContext, " (מספר חסום)", " (скрытый номер)") else ": $number"
            val title = Lang.t(
                applicationContext,
                "שיחה ממספר לא מוכר",
                "Звонок с неизвестного номера"
            ) + who
            val text = Lang.t(
                applicationContext,
                "בנק, משטרה או ביטוח לאומי לעולם לא יבקשו ממך קוד או העברת כסף בטלפון. " +
                "אם מבקשים — זו כנראה הונאה.",
                "Банк, полиция или Битуах Леуми никогда не просят код или перевод денег по телефону. " +
                "Если просят — это, скорее всего, мошенничество."
            )
            val notif = NotificationCompat.Builder(applicationContext, CHANNEL)
                .apply {
                    setSmallIcon(R.drawable.ic_notification)
                    setContentTitle(title)
                    setContentText(text)
                    setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    setPriority(NotificationCompat.PRIORITY_HIGH)
                    setCategory(NotificationCompat.CATEGORY_CALL)
                    setAutoCancel(true)
                    // Auto-dismiss soon so a stale card doesn't linger on the lock screen.
                    setTimeoutAfter(60_000L)
                }
                .build()
            // A fixed id means a second unknown call replaces the previous card instead of adding
            // another.
            nm.notify(NOTIF_ID, notif)
        } catch (_: Exception) {
        }
    }

    /** True when [number] was already warned about within [DEBOUNCE_MS]. Side-effect:
     *  records the new warning time and prunes stale entries. */
    private fun recentlyWarned(number: String?): Boolean {
        // All withheld callers share one key, so two hidden-number calls within 30 s give a single
        // warning.
        val key = number ?: "__withheld__"
        // The monotonic clock keeps the debounce correct if the user changes the wall clock.
        val now = SystemClock.elapsedRealtime()
        synchronized(lastWarn) {
            val last = lastWarn[key] ?: 0L
            // A number never seen before has last = 0, and now is far past the window, so it
            // passes. Example: a call at 10 s and another at 35 s is 25 s apart, which is less
            // than 30 s, so the second is suppressed.
            if (now - last < DEBOUNCE_MS) return true
            lastWarn[key] = now
            // Pruning only starts past 32 entries, so the map stays small without a sweep on every
            // call.
            if (lastWarn.size > 32) lastWarn.entries.removeAll { it.value < now - DEBOUNCE_MS }
            return false
        }
    }

    // True when the user has granted READ_CONTACTS, so we can recognise saved numbers.
    private fun canReadContacts(): Boolean =
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    // Direct ContactsContract lookup; the system indexes PhoneLookup by normalized
    // number so this matches despite different formatting.
    private fun isInContacts(number: String): Boolean {
        return try {
            val uri = android.net.Uri.withAppendedPath(
                android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                android.net.Uri.encode(number)
            )
            // A null cursor or no matching row both count as "not a contact", so the card is
            // shown.
            contentResolver.query(
                uri, arrayOf(android.provider.ContactsContract.PhoneLookup._ID), null, null, null
            )?.use { it.moveToFirst() } ?: false
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        private const val CHANNEL = "argos_threats"
        private const val NOTIF_ID = 2300
        // Per-number debounce window for the pre-call warning.
        private const val DEBOUNCE_MS = 30_000L
        /**
         * Shared across service instances in the process and guarded by synchronized in
         * recentlyWarned. It is lost when the process dies.
         */
        private val lastWarn = HashMap<String, Long>()
    }
}
