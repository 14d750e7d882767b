/*
 * Builds the privacy policy screen entirely in code. onCreate takes a container from
 * ArgosUi.screen and adds a brand mark, a title and a subtitle. It then calls item five times,
 * each time adding a card with a heading and a body. It ends with a button that closes the
 * activity. Every visible string goes through Lang.t, which is given a Hebrew and a Russian
 * version of the same text. No state is kept, and the whole layout is rebuilt each time onCreate
 * runs.
 */
package com.welrelix.shield.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang

/**
 * The screen has no fields and the policy text is fixed in onCreate, so changing the policy means
 * editing those strings.
 */
class PrivacyPolicyActivity : AppCompatActivity() {

    /**
     * Appends one section to layout: an ArgosUi card holding a title TextView followed by a body
     * TextView. The card is attached only after both children are added, so the title always sits
     * above the body.
     */
    private fun item(layout: LinearLayout, title: String, body: String) {
        val c = ArgosUi.card(this)
        c.addView(TextView(this).apply {
            // View-start alignment follows the layout direction, so text lines up on the correct
            // side for both right-to-left and left-to-right languages.
            text = title; setTextColor(-2837162); textSize = 17f; setTypeface(typeface, Typeface.BOLD); textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        })
        c.addView(TextView(this).apply {
            // Extra line spacing and the top gap are given in dp and converted to pixels by
            // ArgosUi.dp, so they scale with screen density. The 1.0 multiplier leaves the font's
            // own line height unchanged.
            text = body; setTextColor(-658452); textSize = 15f; textAlignment = View.TEXT_ALIGNMENT_VIEW_START; setLineSpacing(ArgosUi.dp(this@PrivacyPolicyActivity, 5).toFloat(), 1.0f); setPadding(0, ArgosUi.dp(this@PrivacyPolicyActivity, 8), 0, 0)
        })
        layout.addView(c)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val s = ArgosUi.screen(this, this)
        s.addView(ArgosUi.brandMark(this))
        s.addView(ArgosUi.title(this, Lang.t(this, "מדיניות פרטיות", "Политика конфиденциальности")))
        s.addView(ArgosUi.subtitle(this, Lang.t(this, "ארגוס שומר עליך ומכבד את הפרטיות שלך. הנה בדיוק מה הוא עושה עם המידע שלך, בלי אותיות קטנות.", "Аргос оберегает вас и уважает вашу приватность. Вот точно, что он делает с вашими данными, без мелкого шрифта.")))

        // 1. Data Collection
        item(s, Lang.t(this, "מה אנחנו אוספים", "Что мы собираем"), 
             Lang.t(this,
                 "ההודעות שלך נסרקות אך ורק על הטלפון עצמו. תוכן ההודעות לעולם לא נשלח לשרת. רק כשמזוהה הונאה או חירום נשמר רישום קצר (סוג האירוע ושעה) — בלי תוכן ההודעה.",
                 "Ваши сообщения проверяются только на самом телефоне. Содержимое сообщений никогда не отправляется на сервер. Только при обнаружении мошенничества или ЧП сохраняется короткая запись (тип события и время) — без содержимого."))

        // 2. Permissions
        item(s, Lang.t(this, "הרשאות ולמה הן נחוצות", "Разрешения и зачем они нужны"), 
             Lang.t(this,
                 "התראות — לסרוק הודעות נכנסות ולעצור הונאות. שליחת SMS — להתריע למשפחה אם נפלת או לא הגבת. מיקום (בהסכמה) — כדי שימצאו אותך בחירום. אנשי קשר — כדי לחייג למשפחה. חיישנים — לזהות נפילה.",
                 "Уведомления — проверять входящие и останавливать мошенничество. Отправка SMS — оповестить семью при падении или если вы не отвечаете. Геолокация (с согласия) — чтобы вас нашли в ЧП. Контакты — чтобы позвонить семье. Датчики — распознавать падение."))

        // 3. Data Sharing
        item(s, Lang.t(this, "עם מי המידע משותף", "С кем мы делимся"), 
             Lang.t(this,
                 "רק עם מספרי המשפחה שאתה בחרת, ורק כשקורה אירוע אמיתי. אנחנו לא מוכרים מידע, לא מפרסמים, ולא משתפים עם אף אחד אחר.",
                 "Только с номерами семьи, которые вы выбрали, и только при реальном событии. Мы не продаём данные, не показываем рекламу и не делимся ни с кем другим."))

        // 4. Your Control
        item(s, Lang.t(this, "השליטה בידיים שלך", "Управление в ваших руках"), 
             Lang.t(this,
                 "אפשר לכבות את ההגנה בכל רגע דרך ההגדרות. הסרת האפליקציה מוחקת את כל המידע מהטלפון. אתה תמיד בשליטה.",
                 "Защиту можно отключить в любой момент в настройках. Удаление приложения стирает все данные с телефона. Вы всегда управляете."))

        // 5. Contact
        item(s, Lang.t(this, "צור קשר", "Связаться с нами"), 
             Lang.t(this,
                 "שאלות על פרטיות? כתבו אלינו: privacy@mail.example",
                 "Вопросы о приватности? Напишите нам: privacy@mail.example"))

        // The button only finishes this activity, returning to whichever screen opened it.
        s.addView(ArgosUi.bigButton(this, Lang.t(this, "הבנתי, חזרה", "Понятно, назад")).apply { setOnClickListener { finish() } })
    }
}
