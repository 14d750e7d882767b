package com.welrelix.shield.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.api.EventLogger
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.WellnessCheckWorker
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang

/**
 * The "are you OK?" prompt of the wellness check. Answering counts as activity, closes the
 * pending prompt and its notification so no SMS goes to the family, and reports the outcome.
 */
class WellnessCheckActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ArgosUi.screen(this, this)
        root.addView(ArgosUi.brandMark(this))
        root.addView(ArgosUi.title(this, Lang.t(this, "הכל בסדר?", "Всё в порядке?")))
        root.addView(
            ArgosUi.subtitle(
                this,
                Lang.t(
                    this,
                    "לא זיהינו פעילות כבר זמן מה. לחץ/י על הכפתור כדי שנדע שאת/ה בסדר. אם לא תהיה תשובה, נודיע למשפחה.",
                    "Мы давно не замечали активности. Нажмите кнопку, чтобы мы знали, что вы в порядке. Если ответа не будет, мы сообщим семье.",
                ),
            ),
        )
        root.addView(ArgosUi.spacer(this, 8))
        root.addView(
            ArgosUi.bigButton(this, Lang.t(this, "אני בסדר", "Я в порядке")).apply {
                setOnClickListener { answerOk() }
            },
        )
    }

    private fun answerOk() {
        try {
            InactivityMonitor.recordInteraction(this)
            InactivityMonitor.clearPrompt(this)
            WellnessCheckWorker.cancelPrompt(this)
            EventLogger.reportAlertOutcome(this, "wellness", "ok")
            Toast.makeText(this, Lang.t(this, "תודה! שמחים שהכל בסדר", "Спасибо! Рады, что всё хорошо"), Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
        }
        finish()
    }
}
