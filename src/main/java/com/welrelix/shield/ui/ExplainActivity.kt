/*
 * This screen takes a pasted message, sorts it as safe, caution or danger, and shows a coloured
 * verdict badge above a plain-language explanation. onCreate builds the layout and wires the
 * button, and runExplain checks the input, disables the button and runs assess on a worker thread.
 * Control then returns to the UI thread, which re-enables the button and calls showResult. assess
 * turns the local matcher result into a level and may merge in an AI level through normalize, rank
 * and maxLevel. resultBox is shared state that showInfo and showResult both clear before drawing,
 * so only the latest status is visible.
 */
package com.welrelix.shield.ui

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.threat.AiClient
import com.welrelix.shield.detection.FraudPatternMatcher
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.ui.components.ArgosUi

/**
 * "What does this mean?" — the user pastes a message and asks whether it is a scam.
 *
 * Paste-and-explain: the pasted text is scored with [FraudPatternMatcher] and, when the
 * user has opted into Cloud AI assistance ([InactivityMonitor.isCloudAiConsent]),
 * second-opinioned via AiClient. The verdict can only ever escalate toward danger
 * (maxLevel); the local verdict is never lowered.
 *
 * Nothing here opens a pasted link or submits anything — it only reads and describes
 * text. All copy is bilingual he/ru via the file-local [pickByLanguage] helper.
 */
class ExplainActivity : AppCompatActivity() {

    /**
     * Read once, on first use; if reading the stored setting throws, Hebrew is used, and
     * pickByLanguage gives Hebrew for any value other than "ru".
     */
    private val lang: String by lazy {
        runCatching { InactivityMonitor.getLanguage(applicationContext) }.getOrDefault("he")
    }

    /**
     * Both are assigned in onCreate before the button or the posted prefill run can reach
     * runExplain.
     */
    private lateinit var input: EditText
    private lateinit var resultBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val screen = ArgosUi.screen(this, this)

        screen.addView(ArgosUi.title(this, pickByLanguage("מה זה אומר?", "Что это значит?")))
        screen.addView(
            ArgosUi.subtitle(
                this,
                pickByLanguage(
                    "הדבק כאן הודעה, התראה או הודעת שיחה שאתה לא בטוח לגביה — ונסביר לך בפשטות אם זה בטוח.",
                    "Вставьте сюда сообщение или уведомление, в котором вы не уверены — и мы простыми словами объясним, безопасно ли это.",
                ),
            ),
        )

        input = ArgosUi.field(
            this,
            screen,
            pickByLanguage("ההודעה", "Сообщение"),
            pickByLanguage("הדבק או הקלד כאן…", "Вставьте или введите здесь…"),
            "",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        )
        input.minLines = 3
        input.gravity = Gravity.TOP or Gravity.START

        val explain = ArgosUi.bigButton(
            this,
            pickByLanguage("הסבירו לי", "Объясните мне"),
        )
        screen.addView(explain)

        resultBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        screen.addView(resultBox)

        explain.setOnClickListener(ExplainPairingClickListener(this, explain, 0))

        // Pre-fill from the intent extra and assess right away; a blank extra is ignored.
        intent.getStringExtra(EXTRA_PREFILL)?.let { prefill ->
            if (prefill.isNotBlank()) {
                input.setText(prefill)
                // post queues the run on the UI thread after onCreate returns, so the assessment
                // starts once the screen exists and reads the text just set.
                input.post { runExplain(explain) }
            }
        }
    }

    private fun runExplain(view: View) {
        // Null editor text becomes an empty string, and the trim means whitespace-only input takes
        // the toast path below.
        val text = input.text?.toString()?.trim().orEmpty()
        if (text.isBlank()) {
            Toast.makeText(
                this,
                pickByLanguage("קודם הדבק או הקלד הודעה", "Сначала вставьте сообщение"),
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        // Keeps repeated taps from starting parallel assessments; the button is enabled again only
        // in the UI-thread callback once a result exists.
        view.isEnabled = false
        showInfo(pickByLanguage("בודק…", "Проверяю…"))

        // The assessment runs on a worker thread; the result is shown back on the UI thread.
        Thread {
            val (level, explanation) = assess(text)
            // Views may only be changed on the UI thread, so enabling the button and rendering
            // both happen here.
            runOnUiThread {
                view.isEnabled = true
                showResult(level, explanation)
            }
        }.start()
    }

    /** Combines the local matcher verdict with the (opt-in) cloud AI verdict; returns level to explanation. */
    private fun assess(text: String): Pair<String, String> {
        // A matcher that throws gives null, the same as no match, and the level below then becomes
        // safe.
        val secureVerdict = runCatching {
            FraudPatternMatcher.getInstance(applicationContext).analyze(text, null)
        }.getOrNull()
        // Any non-null verdict is at least caution; for example, severity "high" with riskScore 65
        // gives caution, while riskScore 70 or severity "critical" gives danger.
        var level = when {
            secureVerdict == null -> "safe"
            secureVerdict.severity != "critical" && secureVerdict.riskScore < 70 -> "caution"
            else -> "danger"
        }
        var explanation = fallbackText(level)

        // If reading consent fails, it counts as no consent and the AI step is skipped, leaving
        // the local result as final.
        if (runCatching { InactivityMonitor.isCloudAiConsent(applicationContext) }.getOrDefault(false)) {
            // Besides the text and the language, AiClient gets only a coarse flag that says
            // whether the matcher saw a suspicious link.
            val urlXml = if (secureVerdict != null && secureVerdict.hasSuspiciousLink) "suspicious" else "none"
            val ai = runCatching { AiClient.explain(text, urlXml, lang) }.getOrNull()
            if (ai != null) {
                // For example, local caution (rank 1) with AI "high" (rank 2) gives danger, while
                // AI "low" (rank 0) leaves caution.
                val merged = maxLevel(level, ai.level)
                level = merged
                // The AI wording is kept only when the AI's level won or tied; local danger with
                // AI safe yields danger, which differs from safe, so the stock danger text is
                // used.
                explanation = if (merged == normalize(ai.level)) ai.text else fallbackText(merged)
            }
        }
        return Pair(level, explanation)
    }

    private fun fallbackText(level: String): String = when (level) {
        "danger" -> pickByLanguage(
            "ההודעה נראית כמו הונאה. אל תלחץ על קישורים, אל תמסור קוד, סיסמה או פרטי אשראי, ואל תעביר כסף. אם כאילו זה בנק, רשות או בן משפחה — התקשר אליהם ישירות במספר שאתה מכיר כדי לוודא.",
            "Это похоже на мошенничество. Не нажимайте на ссылки, не сообщайте код, пароль или данные карты и не переводите деньги. Если это якобы банк, госорган или родственник — позвоните им сами по знакомому номеру.",
        )
        "caution" -> pickByLanguage(
            "ההודעה חשודה. אל תמהר. אל תמסור פרטים אישיים, קוד או כסף לפני שווידאת עם בן משפחה או עם הגורם הרשמי במספר שאתה מכיר.",
            "Сообщение подозрительное. Не спешите. Не сообщайте личные данные, код или деньги, пока не проверите у родственника или у официального источника по знакомому номеру.",
        )
        else -> pickByLanguage(
            "לא זיהיתי סימני הונאה ברורים. עדיין — אם מבקשים ממך קוד, סיסמה או כסף, אל תמסור, ובדוק עם בן משפחה.",
            "Явных признаков мошенничества не вижу. Но если просят код, пароль или деньги — не сообщайте и проверьте у родственника.",
        )
    }

    /**
     * This is the inverse of rank, and any rank other than 1 or 2 maps to safe.
     */
    private fun levelOf(rank: Int): String = when (rank) {
        2 -> "danger"
        1 -> "caution"
        else -> "safe"
    }

    /**
     * Matching ignores case, and labels outside the two lists map to safe.
     */
    private fun normalize(raw: String): String = when (raw.lowercase()) {
        "suspicious", "medium", "caution" -> "caution"
        "danger", "high", "critical" -> "danger"
        else -> "safe"
    }

    /**
     * Normalizing first puts raw AI labels such as "HIGH" and the local level names on one 0–2
     * scale.
     */
    private fun rank(level: String): Int = when (normalize(level)) {
        "danger" -> 2
        "caution" -> 1
        else -> 0
    }

    /** Can only ever stay the same or escalate — the local baseline is never lowered. */
    private fun maxLevel(a: String, b: String): String = levelOf(maxOf(rank(a), rank(b)))

    private fun showInfo(message: String) {
        // Clearing first means each status message replaces the previous message or result instead
        // of stacking under it.
        resultBox.removeAllViews()
        resultBox.addView(ArgosUi.spacer(this, 14))
        val info = TextView(this).apply {
            text = message
            setTextColor(0xFF9A9A92.toInt())
            textSize = 16f
            gravity = Gravity.CENTER
        }
        resultBox.addView(info)
    }

    private fun showResult(level: String, explanation: String) {
        resultBox.removeAllViews()

        // Levels other than danger and caution get the safe styling. The background literals fit
        // in Int as written; the opaque text colours exceed Int range, hence toInt().
        val (bgColor, fgColor, label) = when (level) {
            "danger" -> Triple(
                0x28E0654E,
                0xFFE0654E.toInt(),
                pickByLanguage("מסוכן — כנראה הונאה", "Опасно — вероятно мошенничество"),
            )
            "caution" -> Triple(
                0x24D4B556,
                0xFFD4B556.toInt(),
                pickByLanguage("זהירות — הודעה חשודה", "Осторожно — подозрительное"),
            )
            else -> Triple(
                0x2846B17B,
                0xFF46B17B.toInt(),
                pickByLanguage("נראה בטוח", "Похоже, безопасно"),
            )
        }

        val verdictBadge = TextView(this).apply {
            text = label
            setTextColor(fgColor)
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            // ArgosUi.dp converts density-independent sizes into the pixel values that setPadding
            // and cornerRadius take.
            setPadding(ArgosUi.dp(this@ExplainActivity, 16), ArgosUi.dp(this@ExplainActivity, 14), ArgosUi.dp(this@ExplainActivity, 16), ArgosUi.dp(this@ExplainActivity, 14))
            background = GradientDrawable().apply {
                setColor(bgColor)
                cornerRadius = ArgosUi.dp(this@ExplainActivity, 14).toFloat()
            }
        }
        resultBox.addView(ArgosUi.spacer(this, 14))
        resultBox.addView(verdictBadge)
        resultBox.addView(ArgosUi.spacer(this, 10))

        // The explanation is either AI text or a fallbackText string, and it is laid out from the
        // view's start edge so it follows the layout direction.
        val body = TextView(this).apply {
            text = explanation
            setTextColor(0xFFF5F3EC.toInt())
            textSize = 18f
            textAlignment = TextView.TEXT_ALIGNMENT_VIEW_START
            setLineSpacing(ArgosUi.dp(this@ExplainActivity, 4).toFloat(), 1f)
        }
        resultBox.addView(ArgosUi.card(this).apply { addView(body) })
    }

    private fun pickByLanguage(he: String, ru: String): String =
        if (lang == "ru") ru else he

    companion object {
        /** Optional text to pre-fill and assess on start. */
        const val EXTRA_PREFILL = "prefill"

        /** The explain button: assesses the pasted text. */
        @JvmStatic
        fun onExplainButtonClick(activity: ExplainActivity, button: Button, view: View) {
            // The button is passed as the view that runExplain disables during the assessment and
            // enables again afterwards.
            activity.runExplain(button)
        }
    }
}
