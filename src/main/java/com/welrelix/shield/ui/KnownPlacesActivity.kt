/*
 * Shows the learned WiFi places and location controls in a column that is built entirely in code,
 * and refills it whenever the data may have changed. The column comes from ArgosUi.screen in
 * onCreate, and rebuild clears and refills it on every resume, after each permission result and
 * after each button action. If the location permission is missing, rebuild shows only a grant card
 * and stops. Otherwise it shows a status card and one row per place returned by KnownPlaces.list.
 * Button clicks go through listener objects to the companion's static handlers, which call
 * KnownPlaces or EmergencyLocator and then call rebuild again.
 */
package com.welrelix.shield.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.welrelix.shield.services.EmergencyLocator
import com.welrelix.shield.services.KnownPlaces
import com.welrelix.shield.ui.components.ArgosUi

import org.json.JSONObject

/**
 * "מקומות מוכרים ואיכון": lists the WiFi networks learned as known places
 * (rename, mark as home, remove), asks for the location permission and offers
 * the quick "where is the phone now" lookup.
 */
class KnownPlacesActivity : AppCompatActivity() {

    private lateinit var column: LinearLayout

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // The returned column is the only container rebuild writes into. It must be assigned here,
        // because onResume runs after onCreate and rebuild reads it there.
        column = ArgosUi.screen(this, this)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume picks up a permission granted elsewhere, or places learned
        // while this screen was in the background.
        rebuild()
    }

    private fun rebuild() {
        // The whole build sits in one try, so if any step throws, the views already added stay and
        // the rest of the screen is silently left out.
        try {
            // Clearing first keeps repeated rebuilds from stacking duplicate cards.
            column.removeAllViews()
            column.addView(ArgosUi.brandMark(this))
            column.addView(ArgosUi.title(this, "מקומות מוכרים ואיכון"))

            // ── explanation card ─────────────────────────────────────────────
            val locCard = ArgosUi.card(this)
            locCard.addView(
                TextView(this).apply {
                    text = "ARGOS לומד לבד את הרשתות הקבועות של המכשיר (בית, אצל הילדים) לפי כתובת הראוטר הייחודית. כשהמכשיר על רשת מוכרת אנחנו יודעים בוודאות איפה הוא, בלי GPS ובלי בזבוז סוללה. בחירום, או בלחיצת 'איפה הטלפון עכשיו', נשלח מיקום למשפחה."
                    setTextColor(0xFF9A9A92.toInt())
                    textSize = 14f
                    textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    setLineSpacing(ArgosUi.dp(this@KnownPlacesActivity, 4).toFloat(), 1.0f)
                }
            )
            column.addView(locCard)

            // Because of this check, the status card and the place list appear only once
            // EmergencyLocator reports that location is allowed.
            if (!EmergencyLocator.hasLocationPerm(this)) {
                // Without the location permission only the grant prompt is shown.
                val permCard = ArgosUi.card(this)
                permCard.addView(
                    TextView(this).apply {
                        text = "האיכון כבוי. כדי שנוכל לדעת איפה המכשיר בחירום, צריך לאשר הרשאת מיקום פעם אחת."
                        setTextColor(0xFFF5F3EC.toInt())
                        textSize = 16f
                        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    }
                )
                val enable = ArgosUi.bigButton(this, "אפשר מיקום לאיכון")
                enable.setOnClickListener { requestLocation() }
                permCard.addView(enable)
                column.addView(permCard)
                // Returning here skips the status card and the place list until the permission is
                // granted.
                return
            }

            // Status line + a quick-location button.
            val statusText = KnownPlaces.lastSeenHe(this)
            val statusCard = ArgosUi.card(this).apply {
                addView(
                    TextView(this@KnownPlacesActivity).apply {
                        text = statusText
                        setTextColor(0xFFF5F3EC.toInt())
                        textSize = 16f
                        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    }
                )
                val quickFix = ArgosUi.bigButton(this@KnownPlacesActivity, "איפה הטלפון עכשיו")
                // Both status buttons use the same listener class and differ only in the final
                // index, 0 for the quick lookup and 1 for marking the current network.
                quickFix.setOnClickListener(KnownPlacesClickListener(this@KnownPlacesActivity, this@KnownPlacesActivity, 0))
                addView(quickFix)
                val markCurrent = ArgosUi.ghostButton(this@KnownPlacesActivity, "סמן את הרשת הנוכחית כמקום בטוח")
                markCurrent.setOnClickListener(KnownPlacesClickListener(this@KnownPlacesActivity, this@KnownPlacesActivity, 1))
                addView(markCurrent)
            }
            column.addView(statusCard)

            // ── learned known places ─────────────────────────────────────────
            column.addView(ArgosUi.sectionLabel(this, "הרשתות שנלמדו"))
            // A failing list call is treated like an empty list, so the user sees the "nothing
            // learned yet" card instead of an error.
            val places = try {
                KnownPlaces.list(this)
            } catch (e: Exception) {
                emptyList()
            }
            if (places.isEmpty()) {
                column.addView(ArgosUi.card(this).apply {
                    addView(TextView(this@KnownPlacesActivity).apply {
                        text = "עדיין לא נלמדו רשתות. ARGOS ילמד אותן מעצמו תוך יום-יומיים של שימוש, או סמן עכשיו את הרשת הנוכחית."
                        setTextColor(0xFF9A9A92.toInt())
                        textSize = 14f
                        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    })
                })
            } else {
                // Rows are added in the order KnownPlaces.list returns them.
                places.forEach { p -> column.addView(placeRow(p)) }
            }
        } catch (e: Exception) {
        }
    }

    private fun requestLocation() {
        try {
            val needed = mutableListOf<String>()
            // Only permissions not yet granted are requested. For example, if coarse is granted
            // but fine is not, the array holds just ACCESS_FINE_LOCATION. If both are granted, no
            // request is made and no result callback follows.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) needed.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (needed.isNotEmpty()) {
                // Request code 70 is what onRequestPermissionsResult checks to decide whether to
                // ask next for background location.
                ActivityCompat.requestPermissions(this, needed.toTypedArray(), 70)
            }
        } catch (e: Exception) {
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only applies to the answer to code 70, on Android 10 and later, when fine location was
        // granted but background location was not. In that case a second request, code 71, is sent
        // for ACCESS_BACKGROUND_LOCATION alone.
        if (requestCode == 70 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            try {
                Toast.makeText(
                    this, "בחר 'אפשר תמיד' כדי שנוכל לאתר גם כשהאפליקציה סגורה",
                    Toast.LENGTH_LONG
                ).show()
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 71
                )
            } catch (e: Exception) {
            }
        }
        // Runs for every request code, including 71, so the screen moves from the grant card to
        // the full view as soon as permission exists.
        rebuild()
    }

    /**
     * Builds one card per place from its JSON object. The bssid identifies the place in every
     * action on this row.
     */
    private fun placeRow(p: JSONObject) = ArgosUi.card(this).apply {
        val bssid = p.optString("bssid")
        var label = p.optString("label")
        // Label fallback: if label is blank and ssid is "Net5", the row shows "Net5"; if both are
        // blank, it shows the generic word for network.
        if (label.isBlank()) {
            label = p.optString("ssid")
            if (label.isBlank()) label = "רשת"
        }
        // optBoolean gives false for a missing key, so an object without "known" is shown dimmed
        // and marked as still learning.
        val known = p.optBoolean("known")
        val home = p.optBoolean("home")
        val shield = p.optBoolean("safe")
        
        // The tags are appended in a fixed order. For example, home=true, safe=true, known=false
        // yields " • בית • בטוח • בלמידה" after the label.
        val status = buildString {
            if (home) append(" • בית")
            if (shield) append(" • בטוח")
            if (!known) append(" • בלמידה") // Still being learned
        }

        addView(
            TextView(this@KnownPlacesActivity).apply {
                text = label + status
                // Places still being learned are dimmed.
                setTextColor(if (known) 0xFFF5F3EC.toInt() else 0xFF9A9A92.toInt())
                textSize = 17f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }
        )

        // Actions row: rename · home · remove.
        val row = LinearLayout(this@KnownPlacesActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START
        }

        val rename = ArgosUi.ghostButton(this@KnownPlacesActivity, "שם")
        // The rename dialog is prefilled with the shown label, which may be the ssid or the
        // generic fallback rather than a stored label.
        rename.setOnClickListener(KnownPlacesStringClickListener(this@KnownPlacesActivity, bssid, label, 0))
        row.addView(rename)

        val setHome = ArgosUi.ghostButton(
            this@KnownPlacesActivity,
            if (home) "בית ✓" else "בית",
            if (home) 0xFF46B17B.toInt() else 0xFF9A9A92.toInt()
        )
        // Home and delete share one listener class that carries the bssid and two activity
        // references; index 0 is home and index 1 is delete.
        setHome.setOnClickListener(KnownPlacesPairClickListener(this@KnownPlacesActivity, bssid, this@KnownPlacesActivity, 0))
        row.addView(setHome)

        val remove = ArgosUi.ghostButton(this@KnownPlacesActivity, "מחק", 0xFFE0654E.toInt())
        remove.setOnClickListener(KnownPlacesPairClickListener(this@KnownPlacesActivity, bssid, this@KnownPlacesActivity, 1))
        row.addView(remove)

        this.addView(row)
    }

    /**
     * The saved text is trimmed, so input of only spaces stores an empty label. The next rebuild
     * then falls back to the ssid for that row.
     */
    private fun renameDialog(bssid: String, current: String) {
        try {
            val input = EditText(this).apply {
                setText(current)
                setTextColor(0xFFF5F3EC.toInt())
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                hint = "למשל: בית, אצל הילדים"
            }
            AlertDialog.Builder(this)
                .setTitle("שם המקום")
                .setView(input)
                .setPositiveButton("שמור") { _, _ ->
                    try {
                        KnownPlaces.setLabel(this, bssid, input.text.toString().trim())
                    } catch (e: Exception) {
                    }
                    // Rebuilds even if setLabel threw, so the row simply keeps showing its old
                    // name.
                    rebuild()
                }
                .setNegativeButton("ביטול", null)
                .show()
        } catch (e: Exception) {
        }
    }

    /**
     * The handlers are static and receive the activity explicitly, which lets them reach the
     * private rebuild and renameDialog.
     */
    companion object {
        /** "Where is the phone now": shows the quick location and refreshes the status line. */
        @JvmStatic
        fun onQuickLocationClicked(activity: KnownPlacesActivity, otherActivity: KnownPlacesActivity, view: View) {
                    // The lookup and the toast use otherActivity, while the refresh goes to
                    // activity.
                    val location = try {
                        EmergencyLocator.quickLocationHe(otherActivity)
                    } catch (e: Exception) {
                        null
                    }
                    // A null result and a thrown exception both end up showing the "checking
                    // location, try again shortly" message.
                    val msg = location ?: "בודק מיקום, נסה שוב בעוד רגע"
                    Toast.makeText(otherActivity, msg, Toast.LENGTH_LONG).show()
                    // Rebuilds so the status line from KnownPlaces.lastSeenHe reflects any
                    // location found by the lookup.
                    activity.rebuild()   // refresh status line
        }

        /** Marks the current WiFi network as a known, safe place. */
        @JvmStatic
        fun onMarkCurrentClicked(activity: KnownPlacesActivity, otherActivity: KnownPlacesActivity, view: View) {
                    val added = try {
                        // The empty string is passed as the label. A false result, or an exception
                        // mapped to false, shows the "not connected to WiFi" message.
                        KnownPlaces.markCurrentKnown(otherActivity, "")
                    } catch (e: Exception) {
                        false
                    }
                    Toast.makeText(
                        otherActivity,
                        if (added) "נשמר כמקום בטוח" else "לא מחובר לרשת WiFi כרגע",
                        Toast.LENGTH_SHORT
                    ).show()
                    activity.rebuild()
        }

        /** "Home" on a place row. */
        @JvmStatic
        fun onSetHomeClick(activity: KnownPlacesActivity, bssid: String, otherActivity: KnownPlacesActivity, view: View) {
            try {
                // Any exception is ignored, and the screen is rebuilt either way, so a failed
                // change shows no message and the row stays as it was.
                KnownPlaces.setHome(activity, bssid)
            } catch (e: Exception) {
            }
            otherActivity.rebuild()
        }

        /** "Delete" on a place row. */
        @JvmStatic
        fun onRemoveClick(activity: KnownPlacesActivity, bssid: String, otherActivity: KnownPlacesActivity, view: View) {
            try {
                // As with setHome, a thrown error is dropped and the rebuild shows whatever
                // KnownPlaces.list still returns.
                KnownPlaces.remove(activity, bssid)
            } catch (e: Exception) {
            }
            otherActivity.rebuild()
        }

        /** "Name" on a place row: opens the rename dialog. */
        @JvmStatic
        fun onRenameClicked(activity: KnownPlacesActivity, bssid: String, label: String, view: View) {
            // The label is the text the row displayed, not necessarily what is stored under
            // "label".
            activity.renameDialog(bssid, label)
        }
    }
}
