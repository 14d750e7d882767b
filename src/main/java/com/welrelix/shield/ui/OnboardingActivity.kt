/*
 * Builds a scrolling setup form from ArgosUi helpers, pre-filled with the current values from
 * DevicePreferences, InactivityMonitor and DeviceTheftMonitor, and writes the edited values back
 * when the button is pressed. Each initial read goes through gb, gs or gt, so a getter that throws
 * gives a fixed default instead of crashing onCreate. saveAndContinue requires a non-blank
 * normalized family phone. It then saves every setting, marks the app as onboarded in the
 * "argos_app" preferences, starts ArgosMonitorService and moves on to HealthCheckActivity. The
 * view fields are assigned in onCreate before the save button and its listener are created, so the
 * click handler finds them initialized.
 */
package com.welrelix.shield.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.welrelix.shield.services.ArgosMonitorService
import com.welrelix.shield.services.DevicePreferences
import com.welrelix.shield.services.DeviceTheftMonitor
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.ui.components.ArgosUi

/**
 * One-time setup screen: device nickname, family phone and protection options.
 */
class OnboardingActivity : AppCompatActivity() {

    /**
     * Assigned once in onCreate and read only by saveAndContinue.
     */
    private lateinit var phone: EditText
    private lateinit var nickname: EditText
    private lateinit var swRussian: SwitchCompat
    private lateinit var swWellness: SwitchCompat
    private lateinit var swDevice: SwitchCompat
    private lateinit var swShabbat: SwitchCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // root is the container that the later views are added to, so the order of the addView
        // calls below is their on-screen order.
        val root = ArgosUi.screen(this, this)

        root.addView(ArgosUi.brandMark(this))
        root.addView(ArgosUi.title(this, "\u05d4\u05d2\u05d3\u05e8\u05ea ARGOS"))
        root.addView(
            ArgosUi.subtitle(
                this,
                "\u05d4\u05d2\u05d3\u05e8\u05d4 \u05d7\u05d3-\u05e4\u05e2\u05de\u05d9\u05ea \u05e2\u05d1\u05d5\u05e8 \u05d4\u05d4\u05d5\u05e8\u05d4. \u05dc\u05d5\u05e7\u05d7 \u05d3\u05e7\u05d4. \u05ea\u05de\u05d9\u05d3 \u05d0\u05e4\u05e9\u05e8 \u05dc\u05e9\u05e0\u05d5\u05ea \u05d0\u05d7\u05e8 \u05db\u05da.",
            ),
        )

        root.addView(ArgosUi.sectionLabel(this, "\u05e4\u05e8\u05d8\u05d9 \u05d4\u05d4\u05d5\u05e8\u05d4"))
        nickname = ArgosUi.field(
            this, root, "\u05e9\u05dd \u05d4\u05d4\u05d5\u05e8\u05d4 (\u05d9\u05d5\u05e4\u05d9\u05e2 \u05d1\u05d4\u05ea\u05e8\u05d0\u05d4 \u05dc\u05de\u05e9\u05e4\u05d7\u05d4)",
            hint = "\u05dc\u05d3\u05d5\u05d2\u05de\u05d4: \u05d0\u05d1\u05d0, \u05e1\u05d1\u05ea\u05d0 \u05e8\u05d7\u05dc",
            value = gs { DevicePreferences.getNickname(this) }.let {
                // The stored placeholder nickname is shown as an empty field so the hint is
                // visible. saveAndContinue turns a blank entry back into the same placeholder, so
                // a stored "ARGOS Device" shows as "" and is saved again as "ARGOS Device" if the
                // user types nothing.
                if (it == "ARGOS Device") "" else it
            },
        )

        root.addView(ArgosUi.sectionLabel(this, "\u05d4\u05ea\u05e8\u05d0\u05d5\u05ea \u05dc\u05de\u05e9\u05e4\u05d7\u05d4"))
        // gs turns a getFamilyPhone that throws into an empty field, which saveAndContinue rejects
        // until a number is entered.
        phone = ArgosUi.field(
            this, root, "\u05de\u05e1\u05e4\u05e8 \u05d8\u05dc\u05e4\u05d5\u05df \u05e9\u05dc \u05d1\u05df \u05de\u05e9\u05e4\u05d7\u05d4",
            hint = "05X-XXXXXXX",
            value = gs { InactivityMonitor.getFamilyPhone(this) },
            type = InputType.TYPE_CLASS_PHONE,
        )
        root.addView(ArgosUi.subtitle(this, "\u05dc\u05db\u05d0\u05df \u05d9\u05d9\u05e9\u05dc\u05d7 SMS \u05d0\u05dd \u05d6\u05d5\u05d4\u05ea\u05d4 \u05e0\u05e4\u05d9\u05dc\u05d4, \u05d7\u05d5\u05e1\u05e8 \u05e4\u05e2\u05d9\u05dc\u05d5\u05ea, \u05d4\u05d7\u05dc\u05e4\u05ea SIM \u05d0\u05d5 \u05e1\u05d5\u05dc\u05dc\u05d4 \u05d2\u05d5\u05e1\u05e1\u05ea."))

        root.addView(ArgosUi.sectionLabel(this, "\u05de\u05d4 \u05e9\u05d5\u05de\u05e8\u05d9\u05dd"))
        swWellness = ArgosUi.rowSwitch(
            this, root, "\u05d1\u05d3\u05d9\u05e7\u05ea \u05e9\u05dc\u05d5\u05dd",
            "\u05d0\u05dd \u05dc\u05d0 \u05ea\u05d4\u05d9\u05d4 \u05ea\u05e0\u05d5\u05e2\u05d4 \u05d0\u05d5 \u05de\u05d2\u05e2 \u05d4\u05e8\u05d1\u05d4 \u05d6\u05de\u05df, \u05e0\u05e9\u05d0\u05dc \u05d0\u05dd \u05d4\u05db\u05dc \u05d1\u05e1\u05d3\u05e8 \u05d5\u05e0\u05d5\u05d3\u05d9\u05e2 \u05dc\u05de\u05e9\u05e4\u05d7\u05d4.",
            gb { InactivityMonitor.isEnabled(this) },
        )
        // The fallbacks differ by switch: wellness and Russian are read through gb and show off if
        // their getter throws, while device protection and Shabbat are read through gt and show
        // on.
        swDevice = ArgosUi.rowSwitch(
            this, root, "\u05d4\u05d2\u05e0\u05ea \u05de\u05db\u05e9\u05d9\u05e8",
            "\u05d4\u05ea\u05e8\u05d0\u05d4 \u05dc\u05de\u05e9\u05e4\u05d7\u05d4 \u05e2\u05dc \u05d4\u05d7\u05dc\u05e4\u05ea SIM \u05d0\u05d5 \u05e1\u05d5\u05dc\u05dc\u05d4 \u05e9\u05e2\u05d5\u05de\u05d3\u05ea \u05dc\u05d4\u05d9\u05d2\u05de\u05e8.",
            gt { DeviceTheftMonitor.isEnabled(this) },
        )
        swShabbat = ArgosUi.rowSwitch(
            this, root, "\u05d4\u05ea\u05d7\u05e9\u05d1\u05d5\u05ea \u05d1\u05e9\u05d1\u05ea \u05d5\u05d7\u05d2",
            "\u05d1\u05e9\u05d1\u05ea \u05d5\u05d7\u05d2 \u05e0\u05d6\u05d4\u05d4 \u05d0\u05d5\u05ea\u05da \u05dc\u05e4\u05d9 \u05ea\u05e0\u05d5\u05e2\u05d4 \u05d1\u05dc\u05d1\u05d3, \u05d1\u05dc\u05d9 \u05e6\u05d5\u05e8\u05da \u05dc\u05d2\u05e2\u05ea \u05d1\u05d8\u05dc\u05e4\u05d5\u05df.",
            gt { InactivityMonitor.isObserveShabbat(this) },
        )
        // Only the exact stored value "ru" turns this on. Saving writes either "ru" or "he", so
        // any other stored language becomes "he" once saved.
        swRussian = ArgosUi.rowSwitch(
            this, root, "\u05de\u05de\u05e9\u05e7 \u05d5\u05d4\u05d5\u05d3\u05e2\u05d5\u05ea \u05d1\u05e8\u05d5\u05e1\u05d9\u05ea",
            "\u05d4\u05d4\u05d5\u05d3\u05e2\u05d5\u05ea \u05d5\u05d1\u05d3\u05d9\u05e7\u05ea \u05d4\u05e9\u05dc\u05d5\u05dd \u05d9\u05d5\u05e6\u05d2\u05d5 \u05d1\u05e8\u05d5\u05e1\u05d9\u05ea (\u0420\u0443\u0441\u0441\u043a\u0438\u0439).",
            gb { InactivityMonitor.getLanguage(this) == "ru" },
        )

        root.addView(ArgosUi.sectionLabel(this, "\u05d4\u05e8\u05e9\u05d0\u05d5\u05ea"))
        root.addView(ArgosUi.subtitle(this,
            "\u05d1\u05e9\u05dc\u05d1 \u05d4\u05d1\u05d0 \u05e0\u05d0\u05e9\u05e8 \u05d4\u05db\u05dc \u05d1\u05db\u05de\u05d4 \u05dc\u05d7\u05d9\u05e6\u05d5\u05ea \u05e4\u05e9\u05d5\u05d8\u05d5\u05ea, \u05d0\u05d7\u05ea \u05d1\u05db\u05dc \u05e4\u05e2\u05dd."))
        root.addView(ArgosUi.spacer(this, 8))

        val save = ArgosUi.bigButton(this, "\u05e9\u05de\u05d5\u05e8 \u05d5\u05d4\u05e4\u05e2\u05dc \u05d4\u05d2\u05e0\u05d4")
        save.setOnClickListener { saveAndContinue() }
        root.addView(save)
    }

    // Runs the block, falling back to false on any exception.
    private inline fun gb(block: () -> Boolean): Boolean =
        try {
            block()
        } catch (_: Exception) {
            false
        }

    // Runs the block, falling back to an empty string on any exception.
    private inline fun gs(block: () -> String): String =
        try {
            block()
        } catch (_: Exception) {
            ""
        }

    // Runs the block, falling back to true on any exception.
    private inline fun gt(block: () -> Boolean): Boolean =
        try {
            block()
        } catch (_: Exception) {
            true
        }

    private fun saveAndContinue() {
        try {
            // The blank check applies to what normalizePhone returns, not to the raw text. A blank
            // result stops the save before any setting is written.
            val rawPhone = InactivityMonitor.normalizePhone(phone.text.toString())
            if (rawPhone.isBlank()) {
                Toast.makeText(
                    this,
                    "\u05e6\u05e8\u05d9\u05da \u05de\u05e1\u05e4\u05e8 \u05d8\u05dc\u05e4\u05d5\u05df \u05e9\u05dc \u05d1\u05df \u05de\u05e9\u05e4\u05d7\u05d4 \u05db\u05d3\u05d9 \u05e9\u05e0\u05d5\u05db\u05dc \u05dc\u05d4\u05d5\u05d3\u05d9\u05e2 \u05d1\u05d7\u05d9\u05e8\u05d5\u05dd",
                    Toast.LENGTH_LONG,
                ).show()
                try {
                    phone.requestFocus()
                } catch (_: Exception) {
                }
                return
            }

            val nick = nickname.text.toString().trim()
            // A nickname that is empty or only whitespace after trim becomes "ARGOS Device", the
            // same placeholder that the nickname field hides when it loads.
            val displayNick = if (nick.isBlank()) "ARGOS Device" else nick
            DevicePreferences.setNickname(this, displayNick)
            InactivityMonitor.setFamilyPhone(this, rawPhone)
            // The switch states are written one after another. If a later call throws, the earlier
            // writes are not undone.
            InactivityMonitor.setEnabled(this, swWellness.isChecked)
            DeviceTheftMonitor.setEnabled(this, swDevice.isChecked)
            InactivityMonitor.setObserveShabbat(this, swShabbat.isChecked)
            InactivityMonitor.setLanguage(this, if (swRussian.isChecked) "ru" else "he")

            // Count setup as activity and accept the current SIM as trusted.
            InactivityMonitor.recordInteraction(this)
            DeviceTheftMonitor.trustCurrentSim(this)

            // The onboarded flag is written only after every setting above has been stored. An
            // exception earlier leaves the flag unset, and the catch below keeps the user on this
            // screen. apply writes asynchronously.
            getSharedPreferences("argos_app", MODE_PRIVATE)
                .edit().putBoolean("onboarded", true).apply()
            try {
                // A failure to start the service is swallowed, so the onboarded flag stays set and
                // navigation still goes ahead.
                ArgosMonitorService.start(applicationContext)
            } catch (_: Exception) {
            }
            Toast.makeText(this, "\u05e0\u05e9\u05de\u05e8", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, HealthCheckActivity::class.java))
            // finish removes this screen from the back stack, so Back from HealthCheckActivity
            // does not return to setup.
            finish()
        } catch (_: Exception) {
            // Any exception from the steps above lands here and the activity stays open. Pressing
            // the button again reruns the whole sequence and rewrites settings that were already
            // saved.
            Toast.makeText(this, "\u05e9\u05d2\u05d9\u05d0\u05d4 \u05d1\u05e9\u05de\u05d9\u05e8\u05d4, \u05e0\u05e1\u05d4 \u05e9\u05d5\u05d1", Toast.LENGTH_SHORT).show()
        }
    }
}
