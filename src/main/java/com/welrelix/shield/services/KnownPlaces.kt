package com.welrelix.shield.services

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * מאגר המקומות המוכרים.
 * מקום = רשת Wi-Fi (BSSID). Argos לומד מקומות חזרתיים אוטומטית (ימים מרובים +
 * דגימות).
 */
object KnownPlaces {
    private const val PREFS = "argos_places"
    private const val KEY_PLACES = "known_places"
    private const val KEY_LAST_SEEN = "last_seen"
    private const val NO_PERM_BSSID = "02:00:00:00:00:00"
    private const val PROMOTE_DAYS = 2      // רשת שנראתה D ימים שונים → מקום מוכר
    private const val PROMOTE_SAMPLES = 8   // או N דגימות סה"כ
    private const val MAX_PLACES = 12

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun load(ctx: Context): JSONArray =
        try { JSONArray(prefs(ctx).getString(KEY_PLACES, "[]") ?: "[]") } catch (Exception: Exception) { JSONArray() }

    private fun save(ctx: Context, arr: JSONArray) {
        try { prefs(ctx).edit().putString(KEY_PLACES, arr.toString()).apply() } catch (Exception: Exception) {}
    }

    private fun find(arr: JSONArray, bssid: String): JSONObject? {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("bssid") == bssid) return o
        }
        return null
    }

    private fun dayKey(ts: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = ts }
        // The key uses the year plus the day of the year in local time, e.g. "2024-45". It is only
        // compared for equality and never parsed back.
        return "${c.get(Calendar.YEAR)}-${c.get(Calendar.DAY_OF_YEAR)}"
    }

    private fun isNight(ts: Long): Boolean {
        val h = Calendar.getInstance().apply { timeInMillis = ts }.get(Calendar.HOUR_OF_DAY)
        // Hours 23 through 5 count as night. Hour 6 and hour 22 are both day.
        return h !in 6..22
    }

    // --- הרשת הנוכחית: Pair(BSSID, SSID) ---

    // getSSID()/getBSSID() מחזירים ערכי דמה ("<unknown ssid>" / "02:00:00:00:00:00")
    // כשלאפליקציה אין הרשאת מיקום — במקרה כזה אין רשת מזוהה.
    @Suppress("DEPRECATION")
    private fun fromWifiInfo(wi: WifiInfo): Pair<String, String>? {
        val b = wi.bssid ?: return null
        // The placeholder BSSID means the BSSID cannot be read, so it must never be stored as a
        // place.
        if (b.isBlank() || b == NO_PERM_BSSID) return null
        // The SSID arrives wrapped in quotes, which are stripped here. A blank SSID falls back to
        // a generic name so the label is never empty.
        val s = (wi.ssid ?: "").trim('"').let { if (it.isBlank()) "רשת" else it }
        // BSSIDs are lowercased on the way in. Callers that take a bssid argument lowercase it
        // before comparing.
        return Pair(b.lowercase(Locale.ROOT), s)
    }

    @Suppress("DEPRECATION")
    private fun currentWifi(ctx: Context): Pair<String, String>? {
        try {
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // קודם WifiManager.getConnectionInfo() ישירות
            if (wm != null) {
                // The legacy path is tried first. If it yields only the placeholder, the code goes
                // on to the transport info lookup.
                val w = wm.connectionInfo?.let { fromWifiInfo(it) }
                if (w != null) return w
            }
            // Android 12+: מחפשים רשת עם transport של Wi-Fi ומקבלים ממנה transportInfo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                // ה-active network לא בהכרח Wi-Fi — סורקים את כל הרשתות.
                cm?.allNetworks?.forEach { net ->
                    val caps = cm.getNetworkCapabilities(net)
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        val ti = caps.transportInfo as? WifiInfo
                        val w = ti?.let { fromWifiInfo(it) }
                        if (w != null) return w
                    }
                }
            }
        } catch (Exception: Exception) {}
        return null
    }

    /** ללמוד: מצלם את הרשת הנוכחית ומעדכן ספירות (רק עם הרשאת מיקום). */
    fun observe(ctx: Context) {
        try {
            if (!EmergencyLocator.hasLocationPerm(ctx)) return
            val w = currentWifi(ctx) ?: return
            val bssid = w.first; var ssid = w.second
            val arr = load(ctx)
            val now = System.currentTimeMillis()
            val day = dayKey(now)
            val night = isNight(now)
            var o = find(arr, bssid)
            if (o == null) {
                // Once MAX_PLACES entries exist, new networks are ignored completely. Already
                // stored ones keep updating.
                if (arr.length() >= MAX_PLACES) return
                o = JSONObject().apply {
                    put("bssid", bssid); put("ssid", ssid); put("label", "")
                    put("days", JSONArray()); put("samples", 0); put("night", 0)
                    put("home", false); put("safe", false); put("firstSeen", now)
                }
                arr.put(o)
            }
            o.put("ssid", ssid); o.put("lastSeen", now)
            o.put("samples", o.optInt("samples") + 1)
            if (night) o.put("night", o.optInt("night") + 1)
            val days = o.optJSONArray("days") ?: JSONArray()
            // Each day key is recorded once, so "days" counts distinct days rather than visits.
            val newDay = !jsonHas(days, day)
            if (newDay) days.put(day)
            o.put("days", days)
            // קדם למוכר אוטומטית
            val promote = o.optBoolean("known") || days.length() >= PROMOTE_DAYS || o.optInt("samples") >= PROMOTE_SAMPLES
            o.put("known", promote)
            // זיהוי "בית" מחדש — בדגימת לילה או ביום חדש של מקום מוכר
            if (promote && (night || newDay)) {
                autoLabelHome(arr)
            }
            save(ctx, arr)
            // עדכון "נראה לאחרונה" — התווית, או ה-SSID אם המקום מוכר
            val label = o.optString("label").ifBlank { if (promote) ssid else "" }
            if (label.isNotBlank()) setLastSeen(ctx, label, now, "wifi")
        } catch (Exception: Exception) {}
    }

    private fun autoLabelHome(arr: JSONArray) {
        try {
            // Starting bestNight at 0 with a strict ">" means ties keep the earliest entry, and a
            // list with no night samples leaves bestIdx at -1.
            var bestIdx = -1; var bestNight = 0
            // A home the user set stands; learning does not move it.
            for (i in 0 until arr.length()) if (arr.optJSONObject(i)?.optBoolean("userHome") == true) return
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val n = o.optInt("night")
                if (n > bestNight) { bestNight = n; bestIdx = i }
            }
            // At least 2 night samples are needed before any network is called home. Below that,
            // the existing home flags are left untouched.
            if (bestIdx >= 0 && bestNight >= 2) {
                // "בית" = הרשת עם הכי הרבה דגימות לילה (יחידה). משאיר אחרות ללא home.
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.put("home", i == bestIdx)
                val h = arr.optJSONObject(bestIdx)
                // The "בית" label is written only when the label is blank, so a label the user
                // typed is never overwritten.
                if (h != null && h.optString("label").isBlank()) h.put("label", "בית")
            }
        } catch (Exception: Exception) {}
    }

    private fun jsonHas(arr: JSONArray, v: String): Boolean {
        for (i in 0 until arr.length()) if (arr.optString(i) == v) return true
        return false
    }

    /**
     * המקום הנוכחי אם מוכר. מחזיר null אם אין רשת מזוהה/
     * רשת לא מוכרת. ה-BSSID משמש רק לשאילתה המקומית הזו.
     */
    fun currentPlaceLabel(ctx: Context): String? {
        return try {
            val w = currentWifi(ctx) ?: return null
            val o = find(load(ctx), w.first) ?: return null
            // Unknown entries return null even when they have a label.
            if (!o.optBoolean("known")) null
            else o.optString("label").ifBlank { o.optString("ssid").ifBlank { null } }
        } catch (Exception: Exception) { null }
    }

    /**
     * "תזכיר לי איפה אתה" — מסמן את הרשת הנוכחית כמוכרת ובטוחה, ומגדיר תווית
     * אם ניתנה. false = לא זוהתה רשת Wi-Fi נוכחית.
     */
    fun markCurrentKnown(ctx: Context, label: String): Boolean {
        return try {
            val w = currentWifi(ctx) ?: return false
            // observe creates the entry only if location permission exists and the list is below
            // MAX_PLACES. Otherwise mutate finds nothing and changes nothing, and this returns
            // false.
            observe(ctx)  // ודא שהרשומה קיימת לפני העדכון
            mutate(ctx, w.first) {
                put("known", true); put("safe", true)
                if (label.isNotBlank()) put("label", label)
            }
            find(load(ctx), w.first) != null
        } catch (Exception: Exception) { false }
    }

    fun list(ctx: Context): List<JSONObject> {
        return try {
            val arr = load(ctx)
            val out = ArrayList<JSONObject>()
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(it) }
            out
        } catch (Exception: Exception) { emptyList() }
    }

    fun setLabel(ctx: Context, bssid: String, label: String) = mutate(ctx, bssid) { put("label", label) }
    fun setSafe(ctx: Context, bssid: String, safe: Boolean) = mutate(ctx, bssid) { put("safe", safe) }
    fun setHome(ctx: Context, bssid: String) {
        // The new home replaces the old one. Every other entry is set to home=false, even when no
        // entry matches the bssid.
        // userHome marks the user's own choice, which autoLabelHome then leaves in place.
        try { val arr = load(ctx); for (i in 0 until arr.length()) arr.optJSONObject(i)?.put("home", arr.optJSONObject(i)?.optString("bssid") == bssid.lowercase())?.run { put("userHome", optBoolean("home")) }; save(ctx, arr) } catch (Exception: Exception) {}
    }

    fun remove(ctx: Context, bssid: String) {
        try {
            val arr = load(ctx); val out = JSONArray()
            // Entries that are not JSON objects are dropped on save as well.
            for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; if (o.optString("bssid") != bssid.lowercase()) out.put(o) }
            save(ctx, out)
        } catch (Exception: Exception) {}
    }

    private fun mutate(ctx: Context, bssid: String, f: JSONObject.() -> Unit) {
        // A missing bssid is a silent no-op, and nothing is saved.
        try { val arr = load(ctx); val o = find(arr, bssid.lowercase()) ?: return; o.f(); save(ctx, arr) } catch (Exception: Exception) {}
    }

    /** אבחון: מצב Wi-Fi גולמי מ-transportInfo (Android 12+) ומ-WifiManager. */
    fun debugWifiRaw(ctx: Context): String {
        val sb = StringBuilder()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                // Only the active network is inspected here, unlike currentWifi, so a Wi-Fi that
                // is not active shows as non-Wi-Fi.
                val caps = cm?.getNetworkCapabilities(cm?.activeNetwork)
                val ti = caps?.transportInfo
                sb.append("transport=").append(when (ti) {
                    is android.net.wifi.WifiInfo -> "bssid=${ti.bssid} ssid=${ti.ssid}"
                    else -> ti?.javaClass?.simpleName ?: "null"
                })
                sb.append(" | ")
            }
            @Suppress("DEPRECATION")
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
            @Suppress("DEPRECATION")
            val ci = wm?.connectionInfo
            sb.append("legacy bssid=").append(ci?.bssid).append(" ssid=").append(ci?.ssid)
            sb.append(" state=").append(wm?.wifiState)
        } catch (Exception: Exception) { sb.append("err=").append(Exception.message) }
        return sb.toString()
    }

    /** רושם "נראה לאחרונה ב-X" (תווית) + זמן + מקור. נשמר ב-SharedPreferences. */
    fun setLastSeen(ctx: Context, label: String, ts: Long, source: String) {
        try {
            val o = JSONObject().put("label", label).put("ts", ts).put("source", source)
            prefs(ctx).edit().putString(KEY_LAST_SEEN, o.toString()).apply()
        } catch (Exception: Exception) {}
    }

    /** "נראה לאחרונה: [X], [שעה]". */
    fun lastSeenHe(ctx: Context): String {
        return try {
            val raw = prefs(ctx).getString(KEY_LAST_SEEN, "") ?: ""
            // When nothing has been stored yet, the same fallback text is returned as on a parse
            // failure.
            if (raw.isBlank()) return "אין עדיין מידע מיקום"
            val o = JSONObject(raw)
            "נראה לאחרונה: " + o.optString("label") + ", " + clock(o.optLong("ts"))
        } catch (Exception: Exception) { "אין עדיין מידע מיקום" }
    }

    /** חותמת שעה — "היום 07:40" אם היום, אחרת "d/m HH:mm". */
    private fun clock(ts: Long): String {
        return try {
            val c = Calendar.getInstance().apply { timeInMillis = ts }
            // "Today" is decided by the same local year/day-of-year key used for learning.
            val today = dayKey(System.currentTimeMillis()) == dayKey(ts)
            val hm = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
            // The month is zero-based in Calendar, hence +1. Example: a ts on 5 March gives "5/3
            // 07:40".
            if (today) "היום $hm" else "${c.get(Calendar.DAY_OF_MONTH)}/${c.get(Calendar.MONTH) + 1} $hm"
        } catch (Exception: Exception) { "" }
    }
}
