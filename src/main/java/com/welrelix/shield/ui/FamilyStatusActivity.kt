/*
 * Builds one column of views and rebuilds it from scratch on every resume, choosing one of three
 * layouts. It shows a remote layout when DevicePreferences reports a watched device, a pairing
 * prompt when the stored user mode is "family", and otherwise a local summary with settings.
 * Buttons and switches get listener objects that receive this activity, and the companion's static
 * handlers take the activity as an explicit argument, write settings through InactivityMonitor or
 * DevicePreferences, and call rebuild so labels show the new values. The remote layout hands its
 * placeholder views to a RebuildRemoteLoader, kept in remoteLoader so a refresh can run it again.
 */
package com.welrelix.shield.ui

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.welrelix.shield.services.DevicePreferences
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.NetworkContextMonitor
import com.welrelix.shield.services.SensorHealthChecker
import com.welrelix.shield.services.WellnessSmsSender
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang

/**
 * Family status screen. Depending on the device state it shows either the
 * status of a paired, watched device, a pairing prompt for a family member
 * who has not paired yet, or the local device's own summary and settings.
 */
class FamilyStatusActivity : AppCompatActivity() {

  /**
   * Created in onCreate and cleared and refilled by every rebuild, so it must exist before the
   * first onResume, which Android guarantees by calling onCreate first.
   */
  private lateinit var column: LinearLayout
  private var pendingCall: String? = null
  /**
   * Set only by rebuildRemote and replaced by a new loader on each remote rebuild; reading it
   * before the remote layout has ever been built throws UninitializedPropertyAccessException.
   */
  private lateinit var remoteLoader: RebuildRemoteLoader

  companion object {
    private const val REQ_CALL = 4712
    /**
     * Passed when whatsapp asks for READ_CONTACTS; whatsapp checks that permission on every tap,
     * so a grant takes effect from the next tap.
     */
    private const val REQ_CONTACTS = 4713

    /**
     * Each invoke handler ignores the view and opens one screen through safeOpen, so a missing or
     * failing target activity is swallowed instead of crashing the click; three of them open
     * PairingActivity.
     */
    @JvmStatic
    fun invokeUnpairedPairClick(activity: FamilyStatusActivity, view: View) {
      activity.safeOpen(PairingActivity::class.java)
    }

    @JvmStatic
    fun invokeWellnessCheckClick(activity: FamilyStatusActivity, view: View) {
      activity.safeOpen(WellnessCheckActivity::class.java)
    }

    @JvmStatic
    fun invokeHealthCheckClick(activity: FamilyStatusActivity, view: View) {
      activity.safeOpen(HealthCheckActivity::class.java)
    }

    @JvmStatic
    fun invokeRemotePairClick(activity: FamilyStatusActivity, view: View) {
      activity.safeOpen(PairingActivity::class.java)
    }

    @JvmStatic
    fun invokeKnownPlacesClick(activity: FamilyStatusActivity, view: View) {
      activity.safeOpen(KnownPlacesActivity::class.java)
    }

    @JvmStatic
    fun invokeFeedbackClick(activity: FamilyStatusActivity, view: View) {
      activity.safeOpen(FeedbackActivity::class.java)
    }

    @JvmStatic
    fun invokePairClick(activity: FamilyStatusActivity, view: View) {
      activity.safeOpen(PairingActivity::class.java)
    }

    /**
     * The phone string was captured when the layout was built; a blank value makes callNumber
     * return without doing anything.
     */
    @JvmStatic
    fun onCallClick(activity: FamilyStatusActivity, phone: String, view: View) {
      activity.callNumber(phone)
    }

    @JvmStatic
    fun onWhatsappClick(activity: FamilyStatusActivity, phone: String, view: View) {
      activity.whatsapp(phone)
    }

    /**
     * Switching on sets a deadline measured from the moment of the tap, while switching off clears
     * the away state instead of writing a past time; a failure in either call is ignored.
     */
    @JvmStatic
    fun onAwaySwitchChanged(activity: AppCompatActivity, button: CompoundButton, checked: Boolean) {
      try {
        // Away mode lasts 14 days when switched on.
        if (checked) InactivityMonitor.setAwayUntil(activity, System.currentTimeMillis() + 1209600000L)
        else InactivityMonitor.clearAway(activity)
      } catch (e: Exception) {
      }
    }

    /**
     * Writes the new checked state straight through without a rebuild, since the toggled switch
     * already shows that state.
     */
    @JvmStatic
    fun onFallSwitchChanged(activity: AppCompatActivity, button: CompoundButton, checked: Boolean) {
      try { InactivityMonitor.setFallEnabled(activity, checked) } catch (e: Exception) { }
    }

    @JvmStatic
    fun onCloudAiSwitchChanged(activity: AppCompatActivity, button: CompoundButton, checked: Boolean) {
      try { InactivityMonitor.setCloudAiConsent(activity, checked) } catch (e: Exception) { }
    }

    /**
     * Values off the cycle snap to the next step: 4 is not <= 3 but is <= 6, so it becomes 9, and
     * anything above 9 wraps to 3.
     */
    @JvmStatic
    fun onWindowHoursClick(windowHours: Int, activity: AppCompatActivity, owner: FamilyStatusActivity, view: View) {
          // Cycles 3 -> 6 -> 9 -> 12 -> 3 hours.
          val next = if (windowHours <= 3) 6 else if (windowHours <= 6) 9 else if (windowHours <= 9) 12 else 3
          try { InactivityMonitor.setWindowHours(activity, next) } catch (e: Exception) { }
          // Rebuilds so the button label, which embeds the hour count, shows the value just saved.
          owner.rebuild()
    }

    /**
     * For example 25 is not <= 20 but is <= 30, so it becomes 45, and 60 or more wraps back to 20.
     */
    @JvmStatic
    fun onFallGraceClick(graceSeconds: Int, activity: AppCompatActivity, owner: FamilyStatusActivity, view: View) {
          // Cycles 20 -> 30 -> 45 -> 60 -> 20 seconds.
          val next = if (graceSeconds <= 20) 30 else if (graceSeconds <= 30) 45 else if (graceSeconds <= 45) 60 else 20
          try { InactivityMonitor.setFallGraceSeconds(activity, next) } catch (e: Exception) { }
          owner.rebuild()
    }

    @JvmStatic
    fun onUnpairClick(activity: AppCompatActivity, owner: FamilyStatusActivity, view: View) {
          // After the pairing is cleared, rebuild asks DevicePreferences.isWatching again and
          // picks the layout from the new answer.
          DevicePreferences.clearWatchPairing(activity)
          owner.rebuild()
    }

    /** Reruns the loader of the remote view that [host] is showing. */
    @JvmStatic
    fun onRefreshClick(host: AppCompatActivity, view: View) {
      (host as FamilyStatusActivity).remoteLoader()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The returned container becomes the parent of every view the rebuild methods add.
    column = ArgosUi.screen(this, this)
  }

  override fun onResume() {
    super.onResume()
    // Rebuilding on each resume means that returning from pairing, settings or other screens
    // always shows freshly read state.
    rebuild()
  }

  private fun rebuild() {
    try {
      // Clearing first keeps repeated resumes from stacking copies of the layout. Any exception
      // below stops the build and leaves whatever views were already added.
      column.removeAllViews()
      when {
        // The order matters: a paired, watched device wins even when the user mode is "family",
        // and only an unpaired family user gets the pairing prompt.
        DevicePreferences.isWatching(this) -> rebuildRemote(this)
        // A missing key reads as "senior", so a fresh install falls through to the local layout.
        getSharedPreferences("argos_app", MODE_PRIVATE).getString("user_mode", "senior") == "family" -> rebuildUnpairedFamily(this)
        else -> rebuildLocal(this)
      }
    } catch (e: Exception) {
    }
  }

  /**
   * Family-mode screen when no device is paired yet: explains how to pair
   * and leads to the pairing screen.
   */
  private fun rebuildUnpairedFamily(activity: AppCompatActivity) {
    column.addView(ArgosUi.brandMark(activity))
    column.addView(ArgosUi.title(activity, Lang.t(activity, "חיבור לטלפון של ההורה", "Связь с телефоном родителя")))
    column.addView(
      ArgosUi.subtitle(
        activity,
        Lang.t(
          activity,
          "כדי לראות מכאן שהכל בסדר אצל ההורה, בקשו ממנו ליצור קוד שיוך באפליקציה שלו, והזינו אותו כאן. צריך לעשות את זה פעם אחת בלבד.",
          "Чтобы видеть отсюда, что у родителя всё в порядке, попросите его создать код привязки в его приложении и введите его здесь. Это нужно сделать один раз.",
        ),
      ),
    )
    // This is the layout's only action, so the family member's single way forward is to pair.
    column.addView(
      ArgosUi.bigButton(activity, Lang.t(activity, "חבר את הטלפון של ההורה", "Связать телефон родителя"))
        .apply { setOnClickListener(FamilyStatusClickListener(this@FamilyStatusActivity, 0)) },
    )
  }

  private fun rebuildLocal(activity: AppCompatActivity) {
    var nickname = "ARGOS Device"
    try {
      nickname = DevicePreferences.getNickname(activity)
    } catch (e: Exception) {
    }
    val displayNickname = if (nickname == "ARGOS Device") Lang.t(activity, "ההורה", "Родитель") else nickname
    column.addView(ArgosUi.brandMark(activity))
    column.addView(ArgosUi.title(activity, Lang.t(activity, "מצב $displayNickname", "Состояние: $displayNickname")))
    column.addView(ArgosUi.subtitle(activity, Lang.t(activity, "מבט מהיר של המשפחה על ההגנה ועל ההורה.", "Быстрый обзор для семьи: защита и состояние родителя.")))

    // The health value drives both the badge and the text below: 0 and 1 have their own texts, and
    // any other value, negatives included, gets the "needs fixing" text.
    val health = SensorHealthChecker.overall(activity)
    val row = ArgosUi.card(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    row.addView(ArgosUi.statusBadge(activity, health))
    row.addView(TextView(activity).apply {
      text = when (health) {
        0 -> Lang.t(activity, "ההגנה מלאה ופעילה", "Защита полная и активна")
        1 -> Lang.t(activity, "ההגנה פעילה, יש מה לשפר", "Защита активна, есть что улучшить")
        else -> Lang.t(activity, "חלק מההגנה כבוי, צריך לתקן", "Часть защиты выключена, нужно исправить")
      }
      setTextColor(0xFFF5F3EC.toInt()); textSize = 17f; textAlignment = View.TEXT_ALIGNMENT_VIEW_START
      setPadding(ArgosUi.dp(activity, 14), 0, 0, 0)
      // Zero width with weight 1 lets the text take all the card width left beside the badge.
      layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    })
    column.addView(row)
    column.addView(infoCard(activity, Lang.t(activity, "מתי ההורה היה פעיל לאחרונה", "Когда родитель был активен"), lastActiveText(activity)))
    column.addView(infoCard(activity, Lang.t(activity, "המצב כרגע", "Текущий режим"), modeText(activity)))
    // Called before presenceLocal reads NetworkContextMonitor.current; a failure is swallowed so
    // the remaining cards still render.
    try {
      NetworkContextMonitor.refresh(activity)
    } catch (e: Exception) {
    }
    column.addView(infoCard(activity, Lang.t(activity, "איפה ההורה כנראה נמצא", "Где родитель примерно находится"), presenceLocal(activity)))
    column.addView(infoCard(activity, Lang.t(activity, "ההתראה האחרונה שנשלחה למשפחה", "Последнее оповещение семье"), WellnessSmsSender.lastSmsSummaryHe(activity)))

    column.addView(ArgosUi.sectionLabel(activity, Lang.t(activity, "פעולות מהירות", "Быстрые действия")))
    // An empty fallback makes both call buttons do nothing, because callNumber and whatsapp return
    // early on a blank number.
    val phone = try { InactivityMonitor.getFamilyPhone(activity) } catch (e: Exception) { "" }
    column.addView(
      ArgosUi.bigButton(activity, Lang.t(activity, "התקשר למשפחה עכשיו", "Позвонить семье"))
        .apply { setOnClickListener(FamilyStatusStringClickListener(this@FamilyStatusActivity, phone, 0)) },
    )
    // Both quick actions capture the phone read during this build; a changed family phone reaches
    // them only after the next rebuild.
    column.addView(
      ArgosUi.bigButton(activity, Lang.t(activity, "פתח וידאו בוואטסאפ", "Видеозвонок в WhatsApp"), false)
        .apply { setOnClickListener(FamilyStatusStringClickListener(this@FamilyStatusActivity, phone, 1)) },
    )

    column.addView(ArgosUi.sectionLabel(activity, Lang.t(activity, "שיוך בן משפחה", "Привязка члена семьи")))
    column.addView(
      explain(
        activity,
        Lang.t(
          activity,
          "כדי שבן משפחה יראה את המצב מהטלפון שלו, צרו כאן קוד שיוך ותנו לו אותו.",
          "Чтобы член семьи видел состояние со своего телефона, создайте здесь код привязки и дайте ему.",
        ),
      ),
    )
    column.addView(
      ArgosUi.bigButton(activity, Lang.t(activity, "צור קוד שיוך לבן משפחה", "Создать код привязки для семьи"))
        .apply { setOnClickListener(FamilyStatusClickListener(this@FamilyStatusActivity, 6)) },
    )

    column.addView(ArgosUi.sectionLabel(activity, Lang.t(activity, "היעדרות", "Отсутствие")))
    // If the away state cannot be read, the switch starts off.
    val awayAnyway: Boolean = try { InactivityMonitor.isAway(activity) } catch (e: Exception) { false }
    // The listener is attached only after rowSwitch returns, so setting the initial checked state
    // while building does not fire the away handler.
    ArgosUi.rowSwitch(
      activity, column,
      Lang.t(activity, "ההורה לא זמין כעת", "Родитель сейчас недоступен"),
      Lang.t(activity, "אשפוז, חופשה או אצל המשפחה. בדיקת השלום מושהית כדי לא להפריע.", "Больница, отпуск или у семьи. Проверка самочувствия приостановлена, чтобы не беспокоить."),
      awayAnyway,
    ).setOnCheckedChangeListener(FamilyStatusCheckedListener(activity, 0))

    column.addView(ArgosUi.sectionLabel(activity, Lang.t(activity, "פרמטרים מצילי חיים", "Параметры безопасности")))
    column.addView(explain(activity, Lang.t(activity, "מותאם אישית לכל מבוגר. אפשר לשנות מה פעיל ומתי לדאוג.", "Индивидуально для каждого. Можно менять, что включено и когда беспокоиться.")))
    // Unlike the other switches, this one defaults to on when the stored value cannot be read.
    var fallArmed = true
    try { fallArmed = InactivityMonitor.isFallEnabled(activity) } catch (e: Exception) { }
    ArgosUi.rowSwitch(
      activity, column,
      Lang.t(activity, "זיהוי נפילה", "Обнаружение падения"),
      Lang.t(activity, "מזהה נפילה חזקה, שואל אם הכל בסדר, ואם אין מענה מודיע למשפחה.", "Обнаруживает падение, спрашивает, всё ли хорошо, и сообщает семье."),
      fallArmed,
    ).setOnCheckedChangeListener(FamilyStatusCheckedListener(activity, 1))

    val modalityOn = try { InactivityMonitor.isCloudAiConsent(activity) } catch (e: Exception) { false }
    ArgosUi.rowSwitch(
      activity, column,
      Lang.t(activity, "בדיקת הונאות חכמה (AI)", "Умная проверка мошенничества (ИИ)"),
      Lang.t(activity, "להודעות גבוליות בלבד נשלח הטקסט לשרת המאובטח שלנו לבדיקה חכמה יותר בעברית, ופוחתות אזהרות שווא.", "Только для пограничных сообщений текст отправляется на наш защищённый сервер для умной проверки."),
      modalityOn,
    ).setOnCheckedChangeListener(FamilyStatusCheckedListener(activity, 2))

    var windowHours = 6
    // If the read throws, the label and the cycle both start from 6.
    try { windowHours = InactivityMonitor.getWindowHours(activity) } catch (e: Exception) { }
    column.addView(
      ArgosUi.ghostButton(activity, Lang.t(activity, "שעות ללא פעילות עד בדיקת שלום: $windowHours (הקש לשינוי)", "Часов без активности до проверки: $windowHours (нажмите)")).apply {
        // The handler steps from the value captured here rather than re-reading storage, which is
        // why it rebuilds afterwards to capture the new value.
        setOnClickListener(FamilyStatusTimeClickListener(windowHours, activity, this@FamilyStatusActivity, 1))
      },
    )

    var graceSeconds = 30
    // If the read throws, the label and the cycle both start from 30.
    try { graceSeconds = InactivityMonitor.getFallGraceSeconds(activity) } catch (e: Exception) { }
    column.addView(
      ArgosUi.ghostButton(activity, Lang.t(activity, "שניות לביטול לפני הודעה למשפחה בנפילה: $graceSeconds (הקש לשינוי)", "Секунд на отмену до сообщения семье при падении: $graceSeconds (нажмите)")).apply {
        setOnClickListener(FamilyStatusTimeClickListener(graceSeconds, activity, this@FamilyStatusActivity, 0))
      },
    )

    column.addView(
      ArgosUi.ghostButton(activity, Lang.t(activity, "הצג בדיקת שלום עכשיו (בדיקה)", "Показать проверку самочувствия (тест)")).apply {
        setOnClickListener(FamilyStatusClickListener(this@FamilyStatusActivity, 1))
      },
    )

    column.addView(
      ArgosUi.ghostButton(activity, Lang.t(activity, "בדיקת הגנה מלאה", "Полная проверка защиты")).apply {
        setOnClickListener(FamilyStatusClickListener(this@FamilyStatusActivity, 2))
      },
    )

    column.addView(
      ArgosUi.ghostButton(activity, Lang.t(activity, "מקומות מוכרים ואיכון", "Известные места и поиск")).apply {
        setOnClickListener(FamilyStatusClickListener(this@FamilyStatusActivity, 4))
      },
    )

    column.addView(
      ArgosUi.ghostButton(activity, Lang.t(activity, "דווח תקלה או שלח משוב", "Сообщить о проблеме / отзыв")).apply {
        setOnClickListener(FamilyStatusClickListener(this@FamilyStatusActivity, 5))
      },
    )
  }

  /**
   * Draws the fixed frame first: a placeholder badge, a loading text and an empty container. It
   * then passes those views to a RebuildRemoteLoader that fills them, and runs that loader once
   * right away.
   */
  private fun rebuildRemote(activity: AppCompatActivity) {
    column.addView(ArgosUi.brandMark(activity))
    val watchedNickname = DevicePreferences.getWatchedNickname(activity)
    column.addView(ArgosUi.title(activity, Lang.t(activity, "מצב $watchedNickname", "Состояние: $watchedNickname")))
    column.addView(
      ArgosUi.subtitle(
        activity,
        Lang.t(
          activity,
          "כאן רואים מרחוק שהכל בסדר אצל ההורה. מתעדכן בכל פעם שפותחים את המסך.",
          "Здесь вы удалённо видите, что у родителя всё в порядке. Обновляется при каждом открытии.",
        ),
      ),
    )

    val badgeRow = ArgosUi.card(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    val badgeHolder = LinearLayout(activity).apply { gravity = Gravity.CENTER }
    // Level 1 and the loading text are placeholders that stay until the loader replaces them
    // through badgeHolder and loadingText.
    badgeHolder.addView(ArgosUi.statusBadge(activity, 1))
    val loadingText = TextView(activity).apply {
      this.text = Lang.t(activity, "טוען מצב...", "Загрузка...")
      setTextColor(0xFFF5F3EC.toInt())
      textSize = 17f
      textAlignment = View.TEXT_ALIGNMENT_VIEW_START
      setPadding(ArgosUi.dp(activity, 14), 0, 0, 0)
      layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    }
    badgeRow.addView(badgeHolder)
    badgeRow.addView(loadingText)
    column.addView(badgeRow)

    val dynamicContent = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      // Forced right-to-left whatever the device locale, so views the loader adds inherit that
      // direction.
      setLayoutDirection(View.LAYOUT_DIRECTION_RTL)
      layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }
    // Placed between the badge row and the refresh button, so loaded details appear above the
    // actions.
    column.addView(dynamicContent)

    val refreshButton = ArgosUi.bigButton(activity, Lang.t(activity, "רענן עכשיו", "Обновить сейчас"))
    column.addView(refreshButton)

    column.addView(
      ArgosUi.ghostButton(activity, Lang.t(activity, "שייך מכשיר אחר", "Привязать другой телефон")).apply {
        setOnClickListener(FamilyStatusClickListener(this@FamilyStatusActivity, 3))
      },
    )
    column.addView(
      ArgosUi.ghostButton(activity, Lang.t(activity, "בטל את השיוך", "Отменить привязку")).apply {
        setOnClickListener(ExplainPairingClickListener(activity, this@FamilyStatusActivity, 1))
      },
    )

    val loader = RebuildRemoteLoader(loadingText, activity, dynamicContent, this@FamilyStatusActivity, badgeHolder)
    // Storing it replaces the loader of any earlier remote build, so a refresh always targets the
    // views currently on screen.
    remoteLoader = loader

    refreshButton.setOnClickListener(CyberSeniorClickListener(activity, 1))

    // Runs the first load during the build itself, so every resume of the remote layout starts a
    // new load.
    loader()
  }

  /**
   * Any failure to start the activity, such as a missing manifest entry, is swallowed, so the tap
   * simply does nothing.
   */
  private fun safeOpen(c: Class<*>) {
    try {
      startActivity(Intent(this, c))
    } catch (e: Exception) {
    }
  }

  private fun callNumber(number: String) {
    // A blank number returns before any permission prompt or intent.
    if (number.isBlank()) return
    try {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
        PackageManager.PERMISSION_GRANTED
      ) {
        // ACTION_CALL places the call directly and is used only when CALL_PHONE is already
        // granted.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
      } else {
        // The dialer is opened straight away as well, so the user can still call without granting
        // the permission. A later grant only lets the next tap call directly; the dialer already
        // holds this call.
        try { ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), REQ_CALL) } catch (e: Exception) {}
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
      }
    } catch (e: Exception) {
      // If anything above throws, including a refused ACTION_CALL, the dialer is tried as a last
      // step.
      try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) } catch (e2: Exception) { }
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Acts only on REQ_CALL with the first result granted. pendingCall is cleared before the call
    // starts, so a repeated result cannot dial twice.
    if (requestCode == REQ_CALL && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      val pending = pendingCall
      pendingCall = null
      if (!pending.isNullOrBlank()) {
        try { startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$pending"))) } catch (e: Exception) { }
      }
    }
  }

  private fun whatsapp(number: String) {
    // Tries in order a direct WhatsApp video call through a contact data row, then a wa.me chat
    // link. The chat is also the path when READ_CONTACTS is missing, in which case the permission
    // is requested and the chat opens at once.
    try { if (number.isBlank()) return
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
        val id = whatsappVideoDataId(number)
        if (id != null) {
          try {
            val intent = Intent(Intent.ACTION_VIEW)
            // The MIME type matches the one whatsappVideoDataId filters on, so the id always names
            // a row of that type; the package pins the intent to WhatsApp.
            intent.setDataAndType(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id), "vnd.android.cursor.item/vnd.com.whatsapp.video.call")
            intent.setPackage("com.whatsapp"); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent); return
          } catch (e: Exception) { }
        }
      } else { try { ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), REQ_CONTACTS) } catch (e: Exception) {} }
      // Reached when no matching row exists, when starting the video intent failed, or when the
      // contacts permission was missing.
      openWhatsappChat(number)
    } catch (e: Exception) {
      openWhatsappChat(number)
    }
  }

  /** Looks up the WhatsApp video-call contact data row whose number ends with the last 9 digits of [number]. */
  private fun whatsappVideoDataId(number: String): Long? {
    try {
      // For example "+972 50-123-4567" gives the digits "972501234567", whose last nine are
      // "501234567", so stored numbers match whatever prefix they carry.
      val digits2 = number.filter { it.isDigit() }.takeLast(9)
      // A number with no digits returns null here instead of matching every row.
      if (digits2.isBlank()) return null
      val cursor = contentResolver.query(
        ContactsContract.Data.CONTENT_URI,
        arrayOf(ContactsContract.Data._ID, ContactsContract.Data.DATA1, ContactsContract.Data.DATA3),
        "${ContactsContract.Data.MIMETYPE} = ?", arrayOf("vnd.android.cursor.item/vnd.com.whatsapp.video.call"), null,
      ) ?: return null
      cursor.use { cur ->
        while (cur.moveToNext()) {
          val data1 = cur.getString(1) ?: ""
          val data3 = cur.getString(2) ?: ""
          // For example a row whose DATA1 reads "050-123-4567" fails the raw contains check but
          // passes the digits-only endsWith check, since "0501234567" ends with "501234567".
          val match = data1.contains(digits2) || data3.contains(digits2) || data1.filter { it.isDigit() }.endsWith(digits2) || data3.filter { it.isDigit() }.endsWith(digits2)
          // The first matching row wins, and cursor.use closes the cursor on this early return
          // too.
          if (match) return cur.getLong(0)
        }
      }
    } catch (e: Exception) { }
    return null
  }

  private fun openWhatsappChat(number: String) {
    try { val clean = number.filter { it.isDigit() }
      // For example "050-123-4567" becomes "0501234567" and then "972501234567"; digits already
      // starting with 972 and other digits pass through unchanged.
      val international = if (clean.startsWith("972")) clean else if (clean.startsWith("0")) "972" + clean.drop(1) else clean
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$international")))
    } catch (e: Exception) { }
  }

  internal fun infoCard(activity: AppCompatActivity, title: String, value: String): View {
    val card = ArgosUi.card(activity)
    // Smaller muted title above a larger value, both aligned to the view's start so they follow
    // the layout direction.
    card.addView(TextView(activity).apply { text = title; setTextColor(0xFF9A9A92.toInt()); textSize = 14f; textAlignment = View.TEXT_ALIGNMENT_VIEW_START })
    card.addView(TextView(activity).apply { text = value; setTextColor(0xFFF5F3EC.toInt()); textSize = 18f; textAlignment = View.TEXT_ALIGNMENT_VIEW_START; setPadding(0, ArgosUi.dp(activity, 4), 0, 0) })
    return card
  }

  private fun explain(activity: AppCompatActivity, text: String): TextView = TextView(activity).apply {
    this.text = text; setTextColor(0xFF9A9A92.toInt()); textSize = 13f; textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    setPadding(ArgosUi.dp(activity, 2), ArgosUi.dp(activity, 4), ArgosUi.dp(activity, 2), 0)
  }

  /** Human-readable description of the current monitoring mode. */
  private fun modeText(activity: AppCompatActivity): String = try {
    val m = InactivityMonitor
    // Checks run in priority order, so an active away mode hides every later state, and the
    // disabled check is reached only when none of the three special states applies.
    when {
      m.isAway(activity) -> Lang.t(activity, "מצב היעדרות פעיל", "Режим отсутствия включён")
      m.isShelterSuppression(activity) -> Lang.t(activity, "רגיעה אחרי אזעקה", "Затишье после тревоги")
      m.isShabbatWindow(activity) -> Lang.t(activity, "שבת או חג", "Суббота или праздник")
      !m.isEnabled(activity) -> Lang.t(activity, "בדיקת שלום כבויה", "Проверка самочувствия выключена")
      else -> Lang.t(activity, "רגיל, הכל פעיל", "Обычный, всё активно")
    }
  } catch (e: Exception) {
    // Any exception collapses to the plain normal label, not to the disabled one.
    Lang.t(activity, "רגיל", "Обычный")
  }

  private fun lastActiveText(activity: AppCompatActivity): String = try {
    val last = InactivityMonitor.getLastInteraction(activity)
    // Whole minutes since the last interaction, floored at 0 so a timestamp slightly in the future
    // reads as just now.
    val mins = ((System.currentTimeMillis() - last) / 60000L).toInt().coerceAtLeast(0)
    minutesHe(activity, mins)
  } catch (e: Exception) {
    Lang.t(activity, "לא ידוע", "Неизвестно")
  }

  /**
   * Passes the enum constant's name into presenceHe; any failure gives the unknown label.
   */
  private fun presenceLocal(activity: AppCompatActivity): String = try { presenceHe(activity, NetworkContextMonitor.current(activity).name) } catch (e: Exception) { Lang.t(activity, "לא ידוע", "Неизвестно") }

  /**
   * Integer division truncates: 125 minutes shows 2 hours, 1439 shows 23 hours, and 3000 shows 2
   * days; a null value means no report yet.
   */
  internal fun minutesHe(activity: AppCompatActivity, minutes: Int?): String = when {
    minutes == null -> Lang.t(activity, "אין דיווח עדיין", "Пока нет данных")
    minutes < 1 -> Lang.t(activity, "ממש עכשיו", "Только что")
    minutes < 60 -> Lang.t(activity, "לפני $minutes דקות", "$minutes мин назад")
    minutes < 24 * 60 -> Lang.t(activity, "לפני ${minutes / 60} שעות", "${minutes / 60} ч назад")
    else -> Lang.t(activity, "לפני ${minutes / (24 * 60)} ימים", "${minutes / (24 * 60)} дн назад")
  }

  /**
   * Only the four exact names HOME, AWAY, ABROAD and OFFLINE are recognised; null and any other
   * string fall to the unknown text in both languages.
   */
  internal fun presenceHe(activity: AppCompatActivity, presence: String?): String = Lang.t(
    activity,
    when (presence) { "HOME" -> "כנראה בבית"; "AWAY" -> "כנראה מחוץ לבית"; "ABROAD" -> "כנראה בחו\"ל"; "OFFLINE" -> "כרגע אין חיבור לרשת"; else -> "לא ידוע" },
    when (presence) { "HOME" -> "Скорее всего дома"; "AWAY" -> "Скорее всего не дома"; "ABROAD" -> "Скорее всего за границей"; "OFFLINE" -> "Сейчас нет связи"; else -> "Неизвестно" },
  )
}
