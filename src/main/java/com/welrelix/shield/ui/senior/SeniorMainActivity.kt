package com.welrelix.shield.ui.senior

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.SensorHealthChecker
import com.welrelix.shield.services.TheftMotionDetector
import com.welrelix.shield.ui.CyberMainActivity
import com.welrelix.shield.ui.CyberSeniorClickListener
import com.welrelix.shield.ui.CyberSeniorLongClickListener
import com.welrelix.shield.ui.FamilyStatusActivity
import com.welrelix.shield.ui.HealthCheckActivity
import com.welrelix.shield.ui.HelpActivity
import com.welrelix.shield.ui.RecoveryDialogClickListener
import com.welrelix.shield.ui.WellnessSettingsActivity
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang

/**
 * Senior home: protection status, the big help button that calls the family, and the way to the
 * other screens. A long press on the status card runs the theft-detector self-test.
 */
class SeniorMainActivity : AppCompatActivity() {

    private lateinit var column: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        column = ArgosUi.screen(this, this)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume, so a fix made on another screen shows up on return.
        rebuild()
    }

    private fun rebuild() {
        try {
            column.removeAllViews()
            column.addView(ArgosUi.brandMark(this))
            column.addView(ArgosUi.title(this, Lang.t(this, "ARGOS שומר עליך", "ARGOS оберегает вас")))

            val status = statusCard(this)
            status.setOnLongClickListener(CyberSeniorLongClickListener(this, 1))
            column.addView(status)

            column.addView(ArgosUi.spacer(this, 8))
            column.addView(
                ArgosUi.bigButton(this, Lang.t(this, "עזרה! התקשר למשפחה", "Помощь! Позвонить семье"), danger = true).apply {
                    setOnClickListener {
                        AlertDialog.Builder(this@SeniorMainActivity)
                            .setTitle(Lang.t(this@SeniorMainActivity, "להתקשר למשפחה?", "Позвонить семье?"))
                            .setPositiveButton(
                                Lang.t(this@SeniorMainActivity, "כן, התקשר", "Да, позвонить"),
                                RecoveryDialogClickListener(this@SeniorMainActivity, 2),
                            )
                            .setNegativeButton(Lang.t(this@SeniorMainActivity, "ביטול", "Отмена"), null)
                            .show()
                    }
                },
            )
            addNav(this, column, 2)
        } catch (_: Exception) {
        }
    }

    companion object {
        /** Opens the screen whose class the nav item carries in its tag. */
        @JvmStatic
        fun onNavItemClick(host: AppCompatActivity, view: View) {
            try {
                host.startActivity(Intent(host, view.tag as Class<*>))
            } catch (_: Exception) {
            }
        }

        /** Runs the theft-detector self-test and shows what it decided. */
        @JvmStatic
        fun invokeSelfTestLongPress(activity: SeniorMainActivity, view: View): Boolean {
            runSelfTest(activity)
            return true
        }

        /** The confirm button of the help dialog calls the family. */
        @JvmStatic
        fun onCallFamilyClick(activity: SeniorMainActivity, dialog: DialogInterface, which: Int) {
            callFamily(activity)
        }

        /** Card with the overall protection level as a badge and one line of text. */
        internal fun statusCard(activity: AppCompatActivity): LinearLayout {
            val health = try { SensorHealthChecker.overall(activity) } catch (_: Exception) { SensorHealthChecker.AMBER }
            val row = ArgosUi.card(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            row.addView(ArgosUi.statusBadge(activity, health))
            row.addView(TextView(activity).apply {
                text = when (health) {
                    SensorHealthChecker.GREEN -> Lang.t(activity, "ההגנה מלאה ופעילה", "Защита полная и активна")
                    SensorHealthChecker.AMBER -> Lang.t(activity, "ההגנה פעילה, יש מה לשפר", "Защита активна, есть что улучшить")
                    else -> Lang.t(activity, "חלק מההגנה כבוי, צריך לתקן", "Часть защиты выключена, нужно исправить")
                }
                setTextColor(0xFFF5F3EC.toInt()); textSize = 17f; textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                setPadding(ArgosUi.dp(activity, 14), 0, 0, 0)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            return row
        }

        /**
         * Adds one ghost button per screen; the target class rides in the button's tag and the
         * listener code picks the home screen's handler. The current screen is left out.
         */
        internal fun addNav(activity: AppCompatActivity, parent: LinearLayout, code: Int) {
            val items = listOf(
                Triple("הגנה מהונאות", "Защита от мошенников", CyberMainActivity::class.java),
                Triple("מסך משפחה", "Экран семьи", FamilyStatusActivity::class.java),
                Triple("בדיקת שלום והגנה", "Проверка самочувствия", WellnessSettingsActivity::class.java),
                Triple("בדיקת הגנה מלאה", "Полная проверка защиты", HealthCheckActivity::class.java),
                Triple("הגדרות", "Настройки", SeniorSettingsActivity::class.java),
                Triple("מה זה ארגוס", "Что такое Аргос", HelpActivity::class.java),
            )
            parent.addView(ArgosUi.sectionLabel(activity, Lang.t(activity, "עוד", "Ещё")))
            for ((he, ru, target) in items) {
                if (target == activity.javaClass) continue
                parent.addView(
                    ArgosUi.ghostButton(activity, Lang.t(activity, he, ru)).apply {
                        tag = target
                        setOnClickListener(CyberSeniorClickListener(activity, code))
                    },
                )
            }
        }

        /** Replays a synthetic snatch in dry-run and shows the decision it left in "argos_qa". */
        internal fun runSelfTest(activity: AppCompatActivity) {
            try {
                TheftMotionDetector.selfTest(activity)
                val decision = activity.getSharedPreferences("argos_qa", Context.MODE_PRIVATE)
                    .getString("theft_decision", "none") ?: "none"
                val text = when (decision) {
                    "FIRE" -> Lang.t(activity, "בדיקה עצמית: זיהוי חטיפה עובד", "Самопроверка: обнаружение кражи работает")
                    "suppressed_screen_on" -> Lang.t(
                        activity,
                        "בדיקה עצמית: זיהוי חטיפה עובד (המסך דולק, לכן אין התראה)",
                        "Самопроверка: обнаружение кражи работает (экран включён, поэтому без оповещения)",
                    )
                    else -> Lang.t(activity, "בדיקה עצמית: לא זוהה ($decision)", "Самопроверка: не обнаружено ($decision)")
                }
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
            } catch (_: Exception) {
            }
        }

        /** Calls the first family number directly when allowed, otherwise opens the dialer with it. */
        internal fun callFamily(activity: AppCompatActivity) {
            val number = try { InactivityMonitor.getFamilyPhone(activity) } catch (_: Exception) { "" }
            if (number.isBlank()) {
                Toast.makeText(
                    activity,
                    Lang.t(activity, "לא הוגדר מספר משפחה", "Номер семьи не задан"),
                    Toast.LENGTH_LONG,
                ).show()
                return
            }
            try {
                val action = if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED
                ) Intent.ACTION_CALL else Intent.ACTION_DIAL
                activity.startActivity(Intent(action, Uri.parse("tel:$number")))
            } catch (_: Exception) {
                try { activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) } catch (_: Exception) { }
            }
        }
    }
}
