package com.welrelix.shield.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.api.EventLogger
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang

/**
 * Full-screen warning about a suspicious message: who sent it, what kind of scam it looks like,
 * how severe and how risky, and its opening text. Every answer is reported as the alert outcome.
 */
class WarningOverlayActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sender = intent.getStringExtra("sender").orEmpty()
        val category = intent.getStringExtra("category").orEmpty()
        val severity = intent.getStringExtra("severity").orEmpty()
        val score = intent.getIntExtra("risk_score", 0)
        val preview = intent.getStringExtra("message_preview").orEmpty()

        val root = ArgosUi.screen(this, this)
        root.addView(ArgosUi.brandMark(this))
        root.addView(ArgosUi.title(this, Lang.t(this, "זהירות! הודעה חשודה", "Осторожно! Подозрительное сообщение")))
        root.addView(
            ArgosUi.subtitle(
                this,
                Lang.t(
                    this,
                    "אל תלחץ/י על קישורים, אל תמסור/י קודים ואל תעביר/י כסף.",
                    "Не переходите по ссылкам, не сообщайте коды и не переводите деньги.",
                ),
            ),
        )

        val card = ArgosUi.card(this)
        card.addView(line(Lang.t(this, "שולח: $sender", "Отправитель: $sender")))
        card.addView(line(Lang.t(this, "סוג: $category", "Тип: $category")))
        card.addView(line(Lang.t(this, "חומרה: $severity", "Серьёзность: $severity")))
        card.addView(line(Lang.t(this, "רמת סיכון: $score/100", "Уровень риска: $score/100")))
        if (preview.isNotBlank()) card.addView(line("\"$preview\"").apply { setTextColor(0xFF9A9A92.toInt()) })
        root.addView(card)

        root.addView(
            ArgosUi.bigButton(this, Lang.t(this, "הבנתי, לא אגע בהודעה", "Понятно, не трогаю сообщение")).apply {
                setOnClickListener(WarningOverlayClickListener(this@WarningOverlayActivity, 0))
            },
        )
        val familyPhone = try { InactivityMonitor.getFamilyPhone(this) } catch (_: Exception) { "" }
        if (familyPhone.isNotBlank()) {
            root.addView(
                ArgosUi.bigButton(this, Lang.t(this, "התקשר למשפחה להתייעץ", "Позвонить семье посоветоваться"), false).apply {
                    setOnClickListener(WarningOverlayStringClickListener(this@WarningOverlayActivity, familyPhone, 0))
                },
            )
        }
        root.addView(
            ArgosUi.ghostButton(this, Lang.t(this, "הסבר לי למה זה חשוד", "Объясните, почему это подозрительно")).apply {
                setOnClickListener(WarningOverlayStringClickListener(this@WarningOverlayActivity, preview, 1))
            },
        )
        root.addView(
            ArgosUi.ghostButton(this, Lang.t(this, "אני מכיר/ה, ההודעה בסדר", "Я знаю отправителя, всё в порядке")).apply {
                setOnClickListener(WarningOverlayClickListener(this@WarningOverlayActivity, 1))
            },
        )
    }

    private fun line(value: String): TextView = TextView(this).apply {
        text = value; setTextColor(0xFFF5F3EC.toInt()); textSize = 16f; textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        setPadding(0, ArgosUi.dp(this@WarningOverlayActivity, 4), 0, 0)
    }

    companion object {
        /** "Understood": the warning was heeded. */
        @JvmStatic
        fun onHeededClick(activity: WarningOverlayActivity, view: View) {
            EventLogger.reportAlertOutcome(activity, "warning", "heeded")
            activity.finish()
        }

        /** "It's fine": the user marks the warning as a false alarm. */
        @JvmStatic
        fun onFalseAlarmClick(activity: WarningOverlayActivity, view: View) {
            EventLogger.reportAlertOutcome(activity, "warning", "false_positive")
            activity.finish()
        }

        /** Calls the given family number to ask before acting. */
        @JvmStatic
        fun onCallFamilyClick(activity: WarningOverlayActivity, number: String, view: View) {
            EventLogger.reportAlertOutcome(activity, "warning", "called_family")
            try {
                activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
            } catch (_: Exception) {
            }
            activity.finish()
        }

        /** Opens the explain screen with the message text filled in. */
        @JvmStatic
        fun onExplainClick(activity: WarningOverlayActivity, text: String, view: View) {
            EventLogger.reportAlertOutcome(activity, "warning", "explain")
            try {
                activity.startActivity(Intent(activity, ExplainActivity::class.java).putExtra(ExplainActivity.EXTRA_PREFILL, text))
            } catch (_: Exception) {
            }
            activity.finish()
        }
    }
}
