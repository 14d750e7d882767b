package com.welrelix.shield.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang

/**
 * Consent screen: says what the protection watches and asks the user to agree before anything
 * runs. Accepting stores the consent and goes on along the launch route; declining stores nothing.
 */
class ConsentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ArgosUi.screen(this, this)
        root.addView(ArgosUi.brandMark(this))
        root.addView(ArgosUi.title(this, Lang.t(this, "לפני שמתחילים", "Перед началом")))
        root.addView(
            ArgosUi.subtitle(
                this,
                Lang.t(
                    this,
                    "כדי לשמור עליך, ARGOS צריך את הסכמתך לפעולות הבאות:",
                    "Чтобы защищать вас, ARGOS нужно ваше согласие на следующее:",
                ),
            ),
        )
        val card = ArgosUi.card(this)
        card.addView(
            ArgosUi.subtitle(
                this,
                Lang.t(
                    this,
                    "• בדיקת הודעות נכנסות לזיהוי הונאות, בתוך הטלפון\n" +
                        "• שימוש בחיישני התנועה לזיהוי נפילה וחוסר פעילות\n" +
                        "• שליחת SMS עם מיקום לבני המשפחה במקרה חירום",
                    "• Проверка входящих сообщений на мошенничество, внутри телефона\n" +
                        "• Датчики движения для обнаружения падения и бездействия\n" +
                        "• SMS с местоположением семье в экстренном случае",
                ),
            ),
        )
        root.addView(card)
        root.addView(ArgosUi.spacer(this, 8))
        root.addView(
            ArgosUi.bigButton(this, Lang.t(this, "אני מסכים/ה", "Я согласен(на)")).apply {
                setOnClickListener(ConsentClickListener(this@ConsentActivity, 0))
            },
        )
        root.addView(
            ArgosUi.ghostButton(this, Lang.t(this, "לא עכשיו", "Не сейчас")).apply {
                setOnClickListener(ConsentClickListener(this@ConsentActivity, 1))
            },
        )
    }

    companion object {
        /** Stores the consent and lets the launcher pick the next screen. */
        @JvmStatic
        fun onAcceptClick(activity: ConsentActivity, view: View) {
            try {
                activity.getSharedPreferences("argos_app", Context.MODE_PRIVATE)
                    .edit().putBoolean("has_consented", true).apply()
                activity.startActivity(Intent(activity, LauncherActivity::class.java))
            } catch (_: Exception) {
            }
            activity.finish()
        }

        /** Stores nothing and closes the screen. */
        @JvmStatic
        fun onDeclineClick(activity: ConsentActivity, view: View) {
            activity.finish()
        }
    }
}
