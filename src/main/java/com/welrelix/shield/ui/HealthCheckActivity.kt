package com.welrelix.shield.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.welrelix.shield.services.SensorHealthChecker
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang

/**
 * Protection health check: every item SensorHealthChecker reports, with a fix button on each
 * failing one, the overall level and the device's capability summary.
 */
class HealthCheckActivity : AppCompatActivity() {

    private lateinit var column: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        column = ArgosUi.screen(this, this)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume, so a permission granted in system settings shows up on return.
        rebuild()
    }

    private fun rebuild() {
        try {
            column.removeAllViews()
            column.addView(ArgosUi.brandMark(this))
            column.addView(ArgosUi.title(this, Lang.t(this, "בדיקת הגנה מלאה", "Полная проверка защиты")))

            val level = SensorHealthChecker.overall(this)
            val row = ArgosUi.card(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            row.addView(ArgosUi.statusBadge(this, level))
            row.addView(text(
                when (level) {
                    SensorHealthChecker.GREEN -> Lang.t(this, "הכל תקין, ההגנה מלאה", "Всё в порядке, защита полная")
                    SensorHealthChecker.AMBER -> Lang.t(this, "ההגנה פעילה, יש מה לשפר", "Защита активна, есть что улучшить")
                    else -> Lang.t(this, "חסר משהו חשוב, צריך לתקן", "Не хватает важного, нужно исправить")
                },
                0xFFF5F3EC.toInt(), 17f,
            ).apply {
                setPadding(ArgosUi.dp(this@HealthCheckActivity, 14), 0, 0, 0)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            column.addView(row)

            column.addView(ArgosUi.sectionLabel(this, Lang.t(this, "מה נבדק", "Что проверено")))
            for (item in SensorHealthChecker.check(this)) {
                val card = ArgosUi.card(this)
                card.addView(text((if (item.ok) "✓ " else "✗ ") + item.title, if (item.ok) 0xFFD4B556.toInt() else 0xFFE05A4F.toInt(), 17f))
                card.addView(text(item.detail, 0xFF9A9A92.toInt(), 14f))
                if (!item.ok && item.fix != SensorHealthChecker.Fix.NONE) {
                    card.addView(
                        ArgosUi.ghostButton(this, Lang.t(this, "תקן", "Исправить")).apply {
                            setOnClickListener(ExplainPairingClickListener(this@HealthCheckActivity, listOf(item), 3))
                        },
                    )
                }
                column.addView(card)
            }

            column.addView(ArgosUi.sectionLabel(this, Lang.t(this, "יכולות המכשיר", "Возможности устройства")))
            column.addView(ArgosUi.card(this).apply {
                addView(text(SensorHealthChecker.capabilitySummaryHe(this@HealthCheckActivity), 0xFFF5F3EC.toInt(), 14f))
            })

            column.addView(
                ArgosUi.bigButton(this, Lang.t(this, "בדוק שוב", "Проверить снова")).apply {
                    setOnClickListener(HealthCheckClickListener(this@HealthCheckActivity, 0))
                },
            )
            column.addView(
                ArgosUi.ghostButton(this, Lang.t(this, "אנשי קשר ובדיקת שלום", "Контакты и проверка самочувствия")).apply {
                    setOnClickListener(HealthCheckClickListener(this@HealthCheckActivity, 1))
                },
            )
            column.addView(
                ArgosUi.ghostButton(this, Lang.t(this, "סיום", "Готово")).apply {
                    setOnClickListener(HealthCheckClickListener(this@HealthCheckActivity, 2))
                },
            )
        } catch (_: Exception) {
        }
    }

    private fun text(value: String, color: Int, size: Float): TextView = TextView(this).apply {
        text = value; setTextColor(color); textSize = size; textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        setPadding(0, ArgosUi.dp(this@HealthCheckActivity, 4), 0, 0)
    }

    /** Opens the place where the user can fix one failing item. */
    private fun applyFix(fix: SensorHealthChecker.Fix) {
        try {
            val pkg = Uri.parse("package:$packageName")
            when (fix) {
                SensorHealthChecker.Fix.PERM_SMS ->
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), REQ_PERM)
                SensorHealthChecker.Fix.PERM_NOTIF ->
                    if (Build.VERSION.SDK_INT >= 33) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_PERM)
                    }
                SensorHealthChecker.Fix.PERM_LOCATION ->
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_PERM)
                SensorHealthChecker.Fix.OVERLAY ->
                    startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg))
                SensorHealthChecker.Fix.BATTERY ->
                    startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg))
                SensorHealthChecker.Fix.LISTENER ->
                    startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                SensorHealthChecker.Fix.FAMILY_PHONE ->
                    startActivity(Intent(this, WellnessSettingsActivity::class.java))
                SensorHealthChecker.Fix.FULLSCREEN ->
                    if (Build.VERSION.SDK_INT >= 34) {
                        startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg))
                    }
                SensorHealthChecker.Fix.NONE -> {}
            }
        } catch (_: Exception) {
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_PERM) rebuild()
    }

    companion object {
        private const val REQ_PERM = 4721

        /** Check again. */
        @JvmStatic
        fun onCheckAgainClick(activity: HealthCheckActivity, view: View) {
            activity.rebuild()
        }

        /** Family contacts and wellness settings. */
        @JvmStatic
        fun onContactsClick(activity: HealthCheckActivity, view: View) {
            try {
                activity.startActivity(Intent(activity, WellnessSettingsActivity::class.java))
            } catch (_: Exception) {
            }
        }

        /**
         * Done. When this screen is the last one left (it is reached from onboarding, which
         * finishes), the launcher takes the user on to the home screen.
         */
        @JvmStatic
        fun onDoneClick(activity: HealthCheckActivity, view: View) {
            try {
                if (activity.isTaskRoot) activity.startActivity(Intent(activity, LauncherActivity::class.java))
            } catch (_: Exception) {
            }
            activity.finish()
        }

        /** Runs the fix of the first failing item in the list. */
        @JvmStatic
        fun onFixFirstFailingClick(activity: HealthCheckActivity, items: List<*>, view: View) {
            val item = items.firstOrNull { it is SensorHealthChecker.Item && !it.ok } as? SensorHealthChecker.Item ?: return
            activity.applyFix(item.fix)
        }
    }
}
