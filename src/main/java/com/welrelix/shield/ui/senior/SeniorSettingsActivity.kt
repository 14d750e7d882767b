package com.welrelix.shield.ui.senior

import android.app.role.RoleManager
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.SoundPrefs
import com.welrelix.shield.ui.KnownPlacesStringClickListener
import com.welrelix.shield.ui.ShieldCompatUtils
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang

/**
 * Senior settings: app language, the fall-alarm sound, and the call-guard role request.
 */
class SeniorSettingsActivity : AppCompatActivity() {

    private lateinit var soundLabel: TextView

    private val soundPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        try {
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            // "Silent" comes back as null, which SoundPrefs stores as "use the system default".
            @Suppress("DEPRECATION")
            val uri = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            SoundPrefs.setFallAlarm(this, uri)
            soundLabel.text = SoundPrefs.fallAlarmLabel(this)
        } catch (_: Exception) {
        }
    }

    private val roleRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        toast(
            if (isCallGuardOn()) Lang.t(this, "שומר השיחות פעיל", "Защита звонков включена")
            else Lang.t(this, "שומר השיחות לא הופעל", "Защита звонков не включена"),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ArgosUi.screen(this, this)
        root.addView(ArgosUi.brandMark(this))
        root.addView(ArgosUi.title(this, Lang.t(this, "הגדרות", "Настройки")))

        root.addView(ArgosUi.sectionLabel(this, Lang.t(this, "שפה", "Язык")))
        root.addView(
            ArgosUi.bigButton(this, "עברית", InactivityMonitor.getLanguage(this) != "ru").apply {
                setOnClickListener(KnownPlacesStringClickListener(this@SeniorSettingsActivity, "he", this@SeniorSettingsActivity, 1))
            },
        )
        root.addView(
            ArgosUi.bigButton(this, "Русский", InactivityMonitor.getLanguage(this) == "ru").apply {
                setOnClickListener(KnownPlacesStringClickListener(this@SeniorSettingsActivity, "ru", this@SeniorSettingsActivity, 1))
            },
        )

        root.addView(ArgosUi.sectionLabel(this, Lang.t(this, "צליל אזעקת נפילה", "Звук тревоги при падении")))
        soundLabel = ArgosUi.subtitle(this, SoundPrefs.fallAlarmLabel(this))
        root.addView(soundLabel)
        root.addView(
            ArgosUi.ghostButton(this, Lang.t(this, "בחר צליל", "Выбрать звук")).apply {
                setOnClickListener {
                    try {
                        soundPicker.launch(
                            Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, SoundPrefs.getFallAlarm(this@SeniorSettingsActivity)),
                        )
                    } catch (_: Exception) {
                        toast(Lang.t(this@SeniorSettingsActivity, "לא ניתן לפתוח את בחירת הצלילים", "Не удалось открыть выбор звука"))
                    }
                }
            },
        )

        root.addView(ArgosUi.sectionLabel(this, Lang.t(this, "שומר שיחות", "Защита звонков")))
        root.addView(
            ArgosUi.subtitle(
                this,
                Lang.t(
                    this,
                    "ARGOS יזהיר על שיחות ממספרים לא מוכרים או חסויים. צריך לאשר אותו כמסנן שיחות.",
                    "ARGOS предупредит о звонках с незнакомых или скрытых номеров. Нужно разрешить ему фильтр звонков.",
                ),
            ),
        )
        root.addView(
            ArgosUi.ghostButton(
                this,
                if (isCallGuardOn()) Lang.t(this, "שומר השיחות פעיל", "Защита звонков включена")
                else Lang.t(this, "הפעל שומר שיחות", "Включить защиту звонков"),
            ).apply {
                setOnClickListener {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val rm = getSystemService(RoleManager::class.java)
                            roleRequest.launch(ShieldCompatUtils.createCallScreeningIntent(rm))
                        } else {
                            toast(Lang.t(this@SeniorSettingsActivity, "לא נתמך בגרסה זו", "Не поддерживается в этой версии"))
                        }
                    } catch (_: Exception) {
                        toast(Lang.t(this@SeniorSettingsActivity, "לא ניתן לבקש את ההרשאה", "Не удалось запросить разрешение"))
                    }
                }
            },
        )
    }

    /** True when this app holds the call-screening role. */
    private fun isCallGuardOn(): Boolean = try {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    } catch (_: Exception) {
        false
    }

    private fun toast(text: String) {
        try {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
        }
    }

    companion object {
        /** Stores the chosen language and rebuilds the screen in it. */
        @JvmStatic
        fun onLanguageButtonClicked(activity: SeniorSettingsActivity, lang: String, host: SeniorSettingsActivity, view: View) {
            InactivityMonitor.setLanguage(activity, lang)
            host.recreate()
        }
    }
}
