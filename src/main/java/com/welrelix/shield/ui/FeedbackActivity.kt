/*
 * Builds a feedback form (title, explanation, a multi-line text field and a send button) by adding
 * ArgosUi views to one screen root. The send button gets a listener that holds the field and the
 * activity. onSubmitClick reads the trimmed text, starts a FeedbackSender on a new thread, shows a
 * thank-you toast and finishes the activity.
 */
package com.welrelix.shield.ui

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import feedback.FeedbackSender
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang

/**
 * Feedback form. Sends the typed text in the background, thanks the user and closes.
 */
class FeedbackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception while building the views closes the activity rather than leaving a
        // half-built form on screen.
        try {
            val root = ArgosUi.screen(this, this)
            root.addView(ArgosUi.brandMark(this))
            root.addView(ArgosUi.title(this, Lang.t(this, "דיווח תקלה ומשוב", "Сообщить о проблеме")))
            root.addView(ArgosUi.subtitle(this, Lang.t(this,
                "כתבו מה קרה ונקבל את הפרטים כדי לתקן ולשפר. מצורף יומן טכני קצר בלבד, בלי תוכן ההודעות שלכם.",
                "Опишите проблему. Мы получим детали для исправления. Прилагается только короткий технический журнал."
            )))

            val input = ArgosUi.field(this, root,
                Lang.t(this, "מה קרה?", "Что случилось?"), "", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)

            val sendBtn = ArgosUi.bigButton(this, Lang.t(this, "שליחה", "Отправить"))
            sendBtn.setOnClickListener(ExplainPairingClickListener(input, this, 2))
            root.addView(sendBtn)
        } catch (_: Exception) {
            finish()
        }
    }

    companion object {
        /** Send button: hands the text to [FeedbackSender] in the background, thanks and closes. */
        @JvmStatic
        fun onSubmitClick(input: EditText, activity: FeedbackActivity, view: View) {
                // Null or whitespace-only input becomes an empty string. The blank check below
                // then swaps in a fixed placeholder, so the sender never receives blank text.
                val txt = input.text?.toString()?.trim() ?: ""
                try {
                    // The application context is passed rather than the activity, which is
                    // finished right after. A failure to start the thread is swallowed, so the
                    // toast and finish run whether or not sending began.
                    Thread(FeedbackSender(activity.applicationContext, 3, txt.ifBlank { "(ללא טקסט)" })).start()
                } catch (_: Exception) {}
                Toast.makeText(activity, Lang.t(activity, "תודה, הדיווח נשלח", "Спасибо, отправлено"), Toast.LENGTH_LONG).show()
                activity.finish()
        }
    }
}
