/*
 * Builds, in code, a settings screen from ArgosUi views for the inactivity check, up to three
 * family emergency contacts, the device-theft alarm, Shabbat mode, message language and a manual
 * siren pause. Each control reads its stored value through InactivityMonitor or DeviceTheftMonitor
 * and writes changes back at once. The contact rows and the hours field are kept as view
 * references, and persist gathers them, normalizes the numbers and stores only the valid ones.
 * Picking a contact records the target row in pendingPickRow before the picker opens, and the
 * result callback reads that row back. The companion's static handlers receive the activity as a
 * parameter and work on its fields and private helpers.
 */
package com.welrelix.shield.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.PermissionChecker
import com.welrelix.shield.services.DeviceTheftMonitor
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.WellnessSmsSender
import com.welrelix.shield.ui.components.ArgosUi

/**
 * "בדיקת שלום והגנה" — settings for the wellness / emergency-siren features.
 */
class WellnessSettingsActivity : AppCompatActivity() {

    /**
     * One slot per contact row, index 0 to 2, matching the three-row loops in onCreate and
     * persist; slots stay null until onCreate fills them, so readers use safe calls.
     */
    private val nameFields = arrayOfNulls<EditText>(3)
    private val phoneFields = arrayOfNulls<EditText>(3)
    private var hoursField: EditText? = null
    /**
     * Row that the open contact picker will fill; -1 means no pick is pending, and the result
     * callback ignores any value outside 0..2.
     */
    private var pendingPickRow = -1

    /**
     * Swallows any failure from showing the toast, so feedback can never break the caller.
     */
    private fun toast(text: String) {
        try {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
        }
    }

    /**
     * Falls back to false on failure, so a switch whose stored state cannot be read shows as off.
     */
    private fun safeBool(block: () -> Boolean): Boolean = try {
        block()
    } catch (_: Exception) {
        false
    }

    /**
     * Falls back to true on failure, so the device-theft and Shabbat switches show as on when
     * their state cannot be read.
     */
    private fun safeTrue(block: () -> Boolean): Boolean = try {
        block()
    } catch (_: Exception) {
        true
    }

    /**
     * Falls back to an empty string, which leaves the hours field blank; persist then stores the
     * default of 6.
     */
    private fun safeStr(block: () -> String): String = try {
        block()
    } catch (_: Exception) {
        ""
    }

    private fun <T> safeList(block: () -> List<T>): List<T> = try {
        block()
    } catch (_: Exception) {
        emptyList()
    }

    /** Best-effort persist of all fields; never throws. */
    private fun persist(withFeedback: Boolean) {
        try {
            // Counts rows with any non-blank phone text, valid or not, so the message can compare
            // what was typed with what was stored.
            val typed = phoneFields.count {
                it?.text?.toString()?.trim().isNullOrBlank().not()
            }
            val contacts = ArrayList<InactivityMonitor.FamilyContact>()
            for (i in 0 until 3) {
                // A row is stored only if its normalized number is non-blank, and its name comes
                // from the same row; for example, rows with a valid, an invalid and an empty
                // number give one stored contact and a typed count of 2.
                val number = phoneFields[i]?.text?.toString().orEmpty()
                val normalized = InactivityMonitor.normalizePhone(number)
                if (normalized.isNotBlank()) {
                    contacts.add(
                        InactivityMonitor.FamilyContact(
                            name = nameFields[i]?.text?.toString().orEmpty(),
                            number = normalized
                        )
                    )
                }
            }
            // Replaces the stored list with the rows that are currently valid, so clearing a field
            // removes that contact.
            InactivityMonitor.setFamilyContacts(this, contacts)
            // A blank or non-integer entry such as "abc" falls back to 6 hours; any integer that
            // parses is passed through unchanged.
            val hours = hoursField?.text?.toString()?.trim()?.toIntOrNull() ?: 6
            InactivityMonitor.setWindowHours(this, hours)

            if (withFeedback) {
                // Only the explicit save path records an interaction and trusts the SIM that is in
                // the phone now.
                InactivityMonitor.recordInteraction(this)
                DeviceTheftMonitor.trustCurrentSim(this)
                // Counts what was actually stored by reading it back rather than trusting the
                // local list; with typed 3 and saved 2 the partial-save message is chosen.
                val saved = InactivityMonitor.getFamilyPhones(this).size
                val message = when {
                    saved == 0 && typed > 0 ->
                        "המספרים שהוזנו אינם תקינים. בדוק/בדקי שהזנת מספר טלפון מלא."
                    saved == 0 ->
                        "שים לב! לא הוזן איש קשר. בלי איש קשר אין התראות חירום לאף אחד."
                    saved < typed ->
                        "נשמרו $saved אנשי קשר. חלק מהמספרים לא היו תקינים ולא נשמרו."
                    else ->
                        "נשמר. התראות חירום יישלחו ל-$saved אנשי קשר."
                }
                toast(message)
            }
        } catch (_: Exception) {
            // Silent saves (focus loss, pause, contact pick) fail without feedback; only the save
            // button reports the error.
            if (withFeedback) {
                toast("שגיאה בשמירה")
            }
        }
    }

    /**
     * Registered in a property initializer, so it exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private val contactPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        try {
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            val uri = result.data?.data ?: return@registerForActivityResult
            // The row comes from pendingPickRow, set just before launch, because the result
            // carries no information about which row asked for it.
            val row = pendingPickRow
            if (row !in 0 until 3) return@registerForActivityResult
            // The projection order fixes the column indexes that follow: 0 is the number and 1 is
            // the display name.
            contentResolver.query(
                uri,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts.DISPLAY_NAME
                ),
                null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val number = cursor.getString(0).orEmpty()
                    val name = cursor.getString(1).orEmpty()
                    // The raw number from the contact goes into the field; normalization happens
                    // later in persist.
                    phoneFields[row]?.setText(number)
                    // A contact with no display name keeps whatever name was already typed in the
                    // row.
                    if (name.isNotBlank()) {
                        nameFields[row]?.setText(name)
                    }
                    // Saves right away so the pick survives even if the user leaves without
                    // touching the fields.
                    persist(false)
                    toast("נבחר ונשמר: ${name.ifBlank { number }}")
                }
            }
        } catch (_: Exception) {
            toast("לא ניתן לקרוא את איש הקשר")
        }
    }

    // The picker's row outlives a recreation, so a contact picked meanwhile is not dropped.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("pendingPickRow", pendingPickRow)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the row under the same key written in onSaveInstanceState; with no saved state
        // it stays -1.
        pendingPickRow = savedInstanceState?.getInt("pendingPickRow", -1) ?: -1
        val root = ArgosUi.screen(this, this)
        root.addView(ArgosUi.brandMark(this))
        root.addView(ArgosUi.title(this, "בדיקת שלום והגנה"))
        root.addView(ArgosUi.subtitle(this, "כל שינוי נשמר מיד. אפשר לשנות בכל רגע."))

        // Master switch.
        ArgosUi.rowSwitch(
            this, root, "בדיקת שלום",
            "אם לא תזוז ולא תיגע בטלפון הרבה זמן, נשאל אם הכל בסדר. אם אין מענה, נודיע למשפחה.",
            safeBool { InactivityMonitor.isEnabled(this) }
        ) { checked ->
            InactivityMonitor.setEnabled(this, checked)
            toast(if (checked) "בדיקת שלום הופעלה" else "בדיקת שלום כובתה")
        }

        // ----- Emergency contacts (CRITICAL) -----
        root.addView(ArgosUi.sectionLabel(this, "אנשי קשר להתראות חירום (חובה!)"))
        root.addView(
            ArgosUi.subtitle(
                this,
                "למי לשלוח התראה כשמשהו קורה — עד 3 אנשי קשר. כל מה שמקלידים כאן נשמר אוטומטית. " +
                        "בלי לפחות איש קשר אחד, אף אחד לא יקבל התראה בחירום."
            )
        )
        // Stored contacts fill rows in order; with fewer than three the remaining rows start
        // empty, and any beyond three are not shown.
        val contacts = safeList { InactivityMonitor.getFamilyContacts(this) }
        // Saves as soon as a field loses focus.
        val deferredFocus = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) persist(false)
        }
        for (i in 0 until 3) {
            // getOrNull keeps a short or empty list from throwing for the later rows.
            val c = contacts.getOrNull(i)
            root.addView(
                ArgosUi.sectionLabel(
                    this,
                    if (i == 0) "איש קשר 1 — ראשי (חובה)" else "איש קשר ${i + 1} — נוסף (לא חובה)"
                )
            )
            nameFields[i] = ArgosUi.field(
                this, root, "שם", "לדוגמה: הבן יוסי",
                c?.name.orEmpty(),
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
            ).also { it.setOnFocusChangeListener(deferredFocus) }
            // Both fields of every row share one focus listener, so leaving any of them saves
            // every row, not just the one that was edited.
            phoneFields[i] = ArgosUi.field(
                this, root, "מספר טלפון", "05X-XXXXXXX",
                c?.number.orEmpty(), android.text.InputType.TYPE_CLASS_PHONE
            ).also { it.setOnFocusChangeListener(deferredFocus) }
            root.addView(
                ArgosUi.ghostButton(this, "בחר מאנשי הקשר בטלפון").apply {
                    setOnClickListener(WellnessIntClickListener(this@WellnessSettingsActivity, i, 0))
                }
            )
            // Per-contact test: only this number.
            root.addView(
                ArgosUi.ghostButton(this, "שלח הודעת בדיקה").apply {
                    setOnClickListener(WellnessIntClickListener(this@WellnessSettingsActivity, i, 1))
                }
            )
        }
        // The hint shows 6, while the initial text is the stored window, or blank if it cannot be
        // read.
        hoursField = ArgosUi.field(
            this, root, "אחרי כמה שעות ללא פעילות לבדוק",
            "6", safeStr { InactivityMonitor.getWindowHours(this).toString() },
            android.text.InputType.TYPE_CLASS_NUMBER
        ).also { it.setOnFocusChangeListener(deferredFocus) }

        root.addView(
            ArgosUi.bigButton(this, "✓ שמור ובדוק עכשיו").apply {
                setOnClickListener {
                    // persist(true) both saves and reports how many contacts were accepted.
                    persist(true)
                }
            }
        )

        // ----- Device-theft alarm -----
        ArgosUi.rowSwitch(
            this, root, "הגנת מכשיר",
            "נודיע למשפחה אם מחליפים את כרטיס ה-SIM, או אם הסוללה עומדת להיגמר.",
            safeTrue { DeviceTheftMonitor.isEnabled(this) }
        ) { checked ->
            DeviceTheftMonitor.setEnabled(this, checked)
            toast(if (checked) "הגנת מכשיר הופעלה" else "הגנת מכשיר כובתה")
        }

        // ----- Shabbat / Jewish-holiday observance -----
        ArgosUi.rowSwitch(
            this, root, "התחשבות בשבת וחג",
            "בשבת וחג לא מצפים שתיגע בטלפון, אז נזהה אותך לפי תנועה בלבד. נפילה או חוסר תנועה " +
                    "ממושך עדיין יתריעו.",
            safeTrue { InactivityMonitor.isObserveShabbat(this) }
        ) { checked ->
            InactivityMonitor.setObserveShabbat(this, checked)
            toast(if (checked) "התחשבות בשבת: פעילה" else "התחשבות בשבת: כבויה")
        }

        // ----- Message language (Hebrew / Russian) -----
        ArgosUi.rowSwitch(
            this, root, "ממשק והודעות ברוסית",
            "ההודעות למשפחה ובדיקת השלום יוצגו ברוסית (Русский).",
            safeBool { InactivityMonitor.getLanguage(this) == "ru" }
        ) { checked ->
            InactivityMonitor.setLanguage(
                this, if (checked) "ru" else "he"
            )
            toast(
                if (checked) "ההודעות יופיעו ברוסית" else "ההודעות יופיעו בעברית"
            )
        }

        // ----- Emergency siren -----
        root.addView(ArgosUi.sectionLabel(this, "אזעקה / מרחב מוגן"))
        root.addView(
            ArgosUi.subtitle(
                this,
                "כשיש אזעקה (צבע אדום) ARGOS מזהה אותה אוטומטית מהתראת פיקוד העורף ומשהה את בדיקות השלום ל-90 דקות, " +
                        "כדי לא להתריע סתם כשאת/ה במרחב המוגן. אפשר גם לסמן ידנית כאן."
            )
        )
        root.addView(
            ArgosUi.bigButton(this, "יש אזעקה — אני במרחב מוגן").apply {
                setOnClickListener(WellnessSettingsClickListener(this@WellnessSettingsActivity, this@WellnessSettingsActivity, 0))
            }
        )
        root.addView(
            ArgosUi.ghostButton(this, "הצג בדיקת שלום עכשיו (בדיקה)").apply {
                setOnClickListener(WellnessSettingsClickListener(this@WellnessSettingsActivity, this@WellnessSettingsActivity, 1))
            }
        )

        root.addView(
            ArgosUi.ghostButton(this, "בדיקת הגנה מלאה").apply {
                setOnClickListener(WellnessSettingsClickListener(this@WellnessSettingsActivity, this@WellnessSettingsActivity, 2))
            }
        )

        root.addView(
            ArgosUi.ghostButton(this, "מסך משפחה").apply {
                setOnClickListener(WellnessSettingsClickListener(this@WellnessSettingsActivity, this@WellnessSettingsActivity, 3))
            }
        )
    }

    /**
     * Checks only SEND_SMS; if the check itself throws, it reports the permission as granted and
     * lets the send be attempted.
     */
    private fun hasSmsPermission(): Boolean {
        return try {
            PermissionChecker.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED
        } catch (_: Exception) {
            true
        }
    }

    override fun onPause() {
        super.onPause()
        // Save whatever has not been saved yet.
        persist(false)
    }

    companion object {
        /** "Pick from phone contacts" for contact row [value]. */
        @JvmStatic
        fun onPickContactClick(activity: WellnessSettingsActivity, value: Int, view: View) {
            try {
                // Set before launch so the result callback knows which row to fill; the value is
                // range-checked there, not here.
                activity.pendingPickRow = value
                activity.contactPicker.launch(
                    Intent(
                        Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                    )
                )
            } catch (_: Exception) {
                activity.toast("לא ניתן לפתוח את אנשי הקשר")
            }
        }

        /** "Send test message" to the number in contact row [value] only. */
        @JvmStatic
        fun onTestSmsClick(activity: WellnessSettingsActivity, value: Int, view: View) {
            try {
                // Reads the field directly, so the test works on text that has not been saved yet.
                val raw = activity.phoneFields[value]?.text?.toString()?.trim().orEmpty()
                // Validation uses the normalized form, but sendTestTo receives the trimmed raw
                // text; checks run in order: valid number, then permission, then send.
                if (InactivityMonitor.normalizePhone(raw).isBlank()) {
                    activity.toast("אין מספר תקין לשליחת בדיקה")
                } else if (!activity.hasSmsPermission()) {
                    activity.toast("צריך הרשאת שליחת SMS כדי לשלוח בדיקה")
                } else {
                    val result = WellnessSmsSender.sendTestTo(activity, raw)
                    activity.toast(
                        if (result) "הודעת בדיקה נשלחה. ודא/י שהיא הגיעה."
                        else "שליחת הבדיקה נכשלה — בדוק/בדקי את המספר וההרשאות."
                    )
                }
            } catch (_: Exception) {
                activity.toast("שגיאה בשליחת בדיקה")
            }
        }

        /** "Siren, I'm in the shelter": pauses the wellness checks. */
        @JvmStatic
        fun onSirenClick(activity: WellnessSettingsActivity, otherActivity: WellnessSettingsActivity, view: View) {
            // The confirmation toast is shown even if recording the siren throws, because the
            // catch only wraps the record call.
            try {
                InactivityMonitor.recordSiren(activity)
            } catch (_: Exception) {
            }
            otherActivity.toast("נרשמה אזעקה. בדיקות השלום מושהות ל-90 דקות.")
        }

        /** Shows the wellness check prompt now (test). */
        @JvmStatic
        fun onShowWellnessCheckClick(activity: WellnessSettingsActivity, otherActivity: WellnessSettingsActivity, view: View) {
            // The first activity serves as the Intent's context and the second one starts it; the
            // same split is used by the two handlers below.
            try {
                otherActivity.startActivity(Intent(activity, WellnessCheckActivity::class.java))
            } catch (_: Exception) {
            }
        }

        /** Opens the full protection check. */
        @JvmStatic
        fun onHealthCheckClick(activity: WellnessSettingsActivity, otherActivity: WellnessSettingsActivity, view: View) {
            try {
                otherActivity.startActivity(Intent(activity, HealthCheckActivity::class.java))
            } catch (_: Exception) {
            }
        }

        /** Opens the family screen. */
        @JvmStatic
        fun onFamilyScreenClick(activity: WellnessSettingsActivity, otherActivity: WellnessSettingsActivity, view: View) {
            try {
                otherActivity.startActivity(Intent(activity, FamilyStatusActivity::class.java))
            } catch (_: Exception) {
            }
        }
    }
}
