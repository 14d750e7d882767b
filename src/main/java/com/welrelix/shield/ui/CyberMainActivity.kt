package com.welrelix.shield.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang
import com.welrelix.shield.ui.senior.SeniorMainActivity

/**
 * Scam-protection home: protection status, a help card that calls the family before acting on a
 * suspicious message, chips to check a message and to read the help, and the same nav as the
 * senior home. A long press on the status card runs the self-test.
 */
class CyberMainActivity : AppCompatActivity() {

    private lateinit var column: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        column = ArgosUi.screen(this, this)
    }

    override fun onResume() {
        super.onResume()
        rebuild()
    }

    private fun rebuild() {
        try {
            column.removeAllViews()
            column.addView(ArgosUi.brandMark(this))
            column.addView(ArgosUi.title(this, Lang.t(this, "הגנה מהונאות", "Защита от мошенников")))
            column.addView(
                ArgosUi.subtitle(
                    this,
                    Lang.t(
                        this,
                        "ARGOS בודק הודעות ושיחות ומזהיר לפני שנופלים בפח.",
                        "ARGOS проверяет сообщения и звонки и предупреждает, пока не поздно.",
                    ),
                ),
            )

            val status = SeniorMainActivity.statusCard(this)
            status.setOnLongClickListener(CyberSeniorLongClickListener(this, 0))
            column.addView(status)

            val helpCard = ArgosUi.card(this)
            helpCard.addView(TextView(this).apply {
                text = Lang.t(this@CyberMainActivity, "קיבלת הודעה או שיחה חשודה?", "Подозрительное сообщение или звонок?")
                setTextColor(0xFFD4B556.toInt()); textSize = 17f; textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            })
            helpCard.addView(TextView(this).apply {
                text = Lang.t(
                    this@CyberMainActivity,
                    "אל תלחץ על קישורים ואל תעביר כסף. הקש כאן כדי להתקשר למשפחה ולהתייעץ.",
                    "Не переходите по ссылкам и не переводите деньги. Нажмите здесь, чтобы позвонить семье.",
                )
                setTextColor(0xFFF5F3EC.toInt()); textSize = 15f; textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                setPadding(0, ArgosUi.dp(this@CyberMainActivity, 6), 0, 0)
            })
            helpCard.setOnClickListener(CyberMainClickListener(this, 0))
            column.addView(helpCard)

            column.addView(
                ArgosUi.bigButton(this, Lang.t(this, "בדוק הודעה חשודה", "Проверить сообщение")).apply {
                    setOnClickListener(CyberMainClickListener(this@CyberMainActivity, 1))
                },
            )
            column.addView(
                ArgosUi.ghostButton(this, Lang.t(this, "איך ARGOS עוזר", "Как помогает ARGOS")).apply {
                    setOnClickListener(CyberMainClickListener(this@CyberMainActivity, 2))
                },
            )
            SeniorMainActivity.addNav(this, column, 0)
        } catch (_: Exception) {
        }
    }

    companion object {
        /** The help card calls the family. */
        @JvmStatic
        fun invokeHelpCardClick(activity: CyberMainActivity, view: View) {
            SeniorMainActivity.callFamily(activity)
        }

        /** Opens the explain screen to check a message. */
        @JvmStatic
        fun invokeExplainChipClick(activity: CyberMainActivity, view: View) {
            try {
                activity.startActivity(Intent(activity, ExplainActivity::class.java))
            } catch (_: Exception) {
            }
        }

        /** Opens the help screen. */
        @JvmStatic
        fun invokeHelpChipClick(activity: CyberMainActivity, view: View) {
            try {
                activity.startActivity(Intent(activity, HelpActivity::class.java))
            } catch (_: Exception) {
            }
        }

        /** Opens the screen whose class the nav item carries in its tag. */
        @JvmStatic
        fun invokeNavClick(host: AppCompatActivity, view: View) {
            SeniorMainActivity.onNavItemClick(host, view)
        }

        /** Runs the theft-detector self-test and shows what it decided. */
        @JvmStatic
        fun invokeSelfTestLongClick(activity: CyberMainActivity, view: View): Boolean {
            SeniorMainActivity.runSelfTest(activity)
            return true
        }
    }
}
