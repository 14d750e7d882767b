/*
 * Builds a static help screen by appending, in order, a brand mark, a heading, an intro, six
 * feature cards and two buttons from ArgosUi to one root layout. Every text is handed to Lang.t
 * with a Hebrew and a Russian version. item turns a title and body pair into a card. The first
 * button hands clicks to ExplainPairingClickListener and the second closes the screen, while the
 * companion's static helper launches the privacy policy screen.
 */
package com.welrelix.shield.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang

/**
 * Help screen: explains in plain language what Argos does, one card per feature,
 * with buttons to open the privacy policy and to go back.
 */
class HelpActivity : AppCompatActivity() {
    /**
     * Builds a card with a bold title above a body text and appends it to parent; nothing is
     * returned, so the order of the calls sets the order of the cards. View-start alignment
     * follows the layout direction, so text sits on the right under a right-to-left locale such as
     * Hebrew and on the left for Russian.
     */
    private fun item(parent: LinearLayout, title: String, body: String) {
        val card = ArgosUi.card(this)
        card.addView(TextView(this).apply {
            text = title
            setTextColor(0xFFD4B556.toInt())
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        })
        card.addView(TextView(this).apply {
            text = body
            setTextColor(0xFFF5F3EC.toInt())
            textSize = 15f
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            // The 5 dp extra line spacing is converted to pixels for the screen's density, and the
            // multiplier of 1 adds only that fixed gap; the 8 dp top padding separates the body
            // from the title.
            setLineSpacing(ArgosUi.dp(this@HelpActivity, 5).toFloat(), 1f)
            setPadding(0, ArgosUi.dp(this@HelpActivity, 8), 0, 0)
        })
        parent.addView(card)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every later view is added to this root, so the screen shows them in the order of these
        // calls.
        val root = ArgosUi.screen(this, this)
        root.addView(ArgosUi.brandMark(this))

        root.addView(
            ArgosUi.title(
                this,
                Lang.t(this, "מה זה ארגוס", "Что такое Аргос"),
            ),
        )
        root.addView(
            ArgosUi.subtitle(
                this,
                Lang.t(
                    this,
                    "ארגוס הוא שומר שקט שיושב בטלפון שלך ודואג לך כל היום. אתה לא צריך להפעיל אותו או לזכור עליו, רק שהטלפון יהיה איתך.",
                    "Аргос — это тихий помощник в вашем телефоне, который заботится о вас весь день. Вам не нужно его включать или помнить о нём, просто держите телефон при себе.",
                ),
            ),
        )

        // All six feature cards share one layout through item; to add, remove or reorder a
        // feature, edit these calls, each with Hebrew text first and Russian second.
        item(
            root,
            Lang.t(this, "נעצור רמאים והונאות", "Остановим мошенников"),
            Lang.t(
                this,
                "כשמגיעה הודעה שמנסה לרמות אותך או לקחת כסף, ארגוס יעצור אותה ויזהיר אותך לפני שתלחץ על משהו מסוכן.",
                "Когда приходит сообщение, которое пытается вас обмануть или забрать деньги, Аргос остановит его и предупредит вас до того, как вы нажмёте на опасное.",
            ),
        )
        item(
            root,
            Lang.t(this, "אם תיפול, נדע", "Если вы упадёте, мы узнаем"),
            Lang.t(
                this,
                "הטלפון מרגיש נפילה לבד. הוא ישאל אם אתה בסדר, ואם לא תענה, יזעיק עזרה מהמשפחה. אתה לא צריך ללחוץ על כלום.",
                "Телефон сам распознаёт падение. Он спросит, всё ли в порядке, и если вы не ответите — вызовет помощь от семьи. Ничего нажимать не нужно.",
            ),
        )
        item(
            root,
            Lang.t(this, "כל יום נבדוק מה שלומך", "Каждый день проверяем, как вы"),
            Lang.t(
                this,
                "פעם ביום נשאל אותך בעדינות אם הכל טוב. אם לא תגיב הרבה זמן, נדאג ונודיע למשפחה שיבדקו אותך.",
                "Раз в день мягко спросим, всё ли хорошо. Если долго не ответите, мы сообщим семье, чтобы вас проверили.",
            ),
        )
        item(
            root,
            Lang.t(this, "כפתור עזרה מהיר", "Быстрая кнопка помощи"),
            Lang.t(
                this,
                "במסך הראשי יש כפתור אדום גדול. לחיצה אחת עליו מתקשרת מיד למשפחה או לעזרה, בלי לחפש מספרים.",
                "На главном экране есть большая красная кнопка. Одно нажатие — и сразу звоним семье или за помощью, без поиска номеров.",
            ),
        )
        item(
            root,
            Lang.t(this, "המשפחה רואה שאתה בסדר", "Семья видит, что вы в порядке"),
            Lang.t(
                this,
                "בני המשפחה יכולים לראות מהטלפון שלהם שהכל רגוע אצלך, בלי להפריע לך. הם מקבלים הודעה רק אם באמת צריך.",
                "Близкие могут со своего телефона видеть, что у вас всё спокойно, не беспокоя вас. Они получают сообщение, только если это действительно нужно.",
            ),
        )
        item(
            root,
            Lang.t(this, "הפרטיות שלך נשמרת", "Ваша приватность сохраняется"),
            Lang.t(
                this,
                "אנחנו לא עוקבים אחריך ולא קוראים את כל מה שאתה עושה. ארגוס רק שומר עליך, ומתערב כשצריך לעזור.",
                "Мы не следим за вами и не читаем всё, что вы делаете. Аргос просто оберегает вас и вмешивается, только когда нужна помощь.",
            ),
        )

        // Clicks go to ExplainPairingClickListener, built with this activity in both of its first
        // two arguments and the value 4.
        root.addView(
            ArgosUi.bigButton(
                this,
                Lang.t(this, "מדיניות פרטיות", "Политика конфиденциальности"),
            ).apply { setOnClickListener(ExplainPairingClickListener(this@HelpActivity, this@HelpActivity, 4)) },
        )
        root.addView(
            ArgosUi.bigButton(this, Lang.t(this, "הבנתי, חזרה", "Понятно, назад")).apply {
                // finish closes this screen and returns to the screen below it in the back stack.
                setOnClickListener { finish() }
            },
        )
    }

    /**
     * JvmStatic lets Java callers reach onPrivacyPolicyClick directly on HelpActivity. The helper
     * builds an explicit Intent from context to PrivacyPolicyActivity and starts it from activity,
     * which leaves that activity underneath so Back returns to it.
     */
    companion object {
        /** Privacy policy button: opens the policy screen over this one. */
        @JvmStatic
        fun onPrivacyPolicyClick(activity: HelpActivity, context: HelpActivity, view: View) {
            activity.startActivity(Intent(context, PrivacyPolicyActivity::class.java))
        }
    }
}
