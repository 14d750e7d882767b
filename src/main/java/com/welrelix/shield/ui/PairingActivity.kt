/*
 * Shows a pairing screen that, depending on the saved user mode, either asks the backend for a
 * pairing code and displays it, or lets a watcher claim a code with an email and stores the
 * resulting pairing. onCreate fills the column returned by ArgosUi.screen, and rebuild fills it
 * with one of two panels whose buttons get listener objects holding the views they update. The
 * companion methods split each request into a click step that validates input and disables the
 * button, a blocking network step, and a result step that touches views and must run on the UI
 * thread. Results pass between steps as PairingSession values, either ApiSuccess or ApiError, and
 * the button is re-enabled in both result branches.
 */
package com.welrelix.shield.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.api.ArgosApi
import app.api.Err as ApiError
import app.api.Ok as ApiSuccess
import app.api.PairCode
import app.api.Paired as PairedDevice
import app.api.PairingSession
import com.welrelix.shield.management.ArgosMessagingService
import com.welrelix.shield.services.DevicePreferences
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * "Pair Senior <-> Watcher" screen.
 *
 * Two flows:
 * - Senior: "Create Pairing Code" -> POST /pair/create -> display big code.
 * - Watcher: enter code + email -> POST /pair/claim -> save WatchPairing creds.
 *
 * Uses raw org.json over OkHttp for /pair/create and /pair/claim.
 */
class PairingActivity : AppCompatActivity() {

    /**
     * Root container that rebuild clears and refills; it is assigned in onCreate, and any access
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var column: LinearLayout

    /** Return [s] with each character separated by two spaces, for the big pairing code display. */
    private fun spaced(s: String): String {
        // Trimming first keeps stray whitespace from becoming spaced-out gaps; for example "AB3"
        // becomes "A  B  3", and a blank string yields an empty result.
        val t = s.trim()
        val sb = StringBuilder()
        for ((i, c) in t.withIndex()) {
            if (i > 0) sb.append("  ")
            sb.append(c)
        }
        return sb.toString()
    }

    /**
     * The codeBig and timer views are passed to the create listener, so later steps update these
     * same views in place instead of rebuilding the panel.
     */
    private fun buildSeniorPanel(ctx: AppCompatActivity) {
        column.addView(ArgosUi.title(ctx, Lang.t(ctx, "שיוך בן משפחה", "Привязка члена семьи")))
        column.addView(ArgosUi.subtitle(ctx, Lang.t(ctx,
            "צרו קוד והקריאו אותו לבן המשפחה שרוצה לראות מרחוק שהכל בסדר אצלכם. הקוד בתוקף חמש עשרה דקות.",
            "Создайте код и продиктуйте его члену семьи, который хочет видеть, что у вас всё в порядке. Код действует пятнадцать минут.")))

        val card = ArgosUi.card(ctx)
        card.gravity = Gravity.CENTER
        val codeBig = TextView(ctx).apply {
            // Placeholder dashes stay visible if creation fails, because only the success branch
            // of showSeniorCodeResult replaces this text.
            text = "— — — — — —"
            setTextColor(0xFFD4B556.toInt())
            textSize = 40f
            setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
            letterSpacing = 0.22f
            gravity = Gravity.CENTER
        }
        val timer = TextView(ctx).apply {
            text = Lang.t(ctx, "לחצו על הכפתור כדי לקבל קוד", "Нажмите кнопку, чтобы получить код")
            setTextColor(0xFF9A9A92.toInt())
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(0, ArgosUi.dp(ctx, 10), 0, 0)
        }
        card.addView(codeBig)
        card.addView(timer)
        column.addView(card)

        val createBtn = ArgosUi.bigButton(ctx, Lang.t(ctx, "צור קוד שיוך", "Создать код привязки"))
        createBtn.setOnClickListener(PairingButtonClickListener(createBtn, timer, ctx, this, codeBig))
        column.addView(createBtn)

        val doneBtn = ArgosUi.ghostButton(ctx, Lang.t(ctx, "סיום", "Готово"))
        doneBtn.setOnClickListener(PairingClickListener(this, 0))
        column.addView(doneBtn)
    }

    /**
     * The field contents are read only when a claim is submitted (see onWatcherClaimClick), not
     * while the form is built.
     */
    private fun buildWatcherPanel(ctx: AppCompatActivity) {
        column.addView(ArgosUi.title(ctx, Lang.t(ctx, "שיוך למכשיר של הורה", "Привязка к телефону родителя")))
        column.addView(ArgosUi.subtitle(ctx, Lang.t(ctx,
            "הזינו את הקוד שמופיע במכשיר של ההורה, ואת כתובת המייל שלכם. לאחר השיוך תראו כאן את מצבו.",
            "Введите код, показанный на телефоне родителя, и ваш email. После привязки вы увидите его состояние.")))

        val codeInput = ArgosUi.field(ctx, column,
            Lang.t(ctx, "קוד שיוך", "Код привязки"),
            Lang.t(ctx, "שש אותיות וספרות", "Шесть букв и цифр"),
            "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        val emailInput = ArgosUi.field(ctx, column,
            Lang.t(ctx, "המייל שלך", "Ваш email"),
            "name@email.com", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)

        // Starts empty, then shows progress text and later any error message set by
        // showWatcherClaimResult.
        val status = TextView(ctx).apply {
            text = ""
            setTextColor(0xFF9A9A92.toInt())
            textSize = 15f
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = ArgosUi.dp(ctx, 10) }
        }
        column.addView(status)

        val claimBtn = ArgosUi.bigButton(ctx, Lang.t(ctx, "שייך עכשיו", "Привязать сейчас"))
        claimBtn.setOnClickListener(PairingFormClickListener(codeInput, emailInput, this, ctx, claimBtn, status))
        column.addView(claimBtn)

        val cancelBtn = ArgosUi.ghostButton(ctx, Lang.t(ctx, "ביטול", "Отмена"))
        cancelBtn.setOnClickListener(PairingClickListener(this, 1))
        column.addView(cancelBtn)
    }

    private fun rebuild() {
        // Any exception while building is swallowed, so a failure leaves whatever views were
        // already added instead of crashing the activity.
        try {
            column.removeAllViews()
            column.addView(ArgosUi.brandMark(this))
            // Only the exact value "family" selects the watcher panel; a missing key, "senior" or
            // any other string falls back to the senior panel.
            val mode = getSharedPreferences("argos_app", MODE_PRIVATE).getString("user_mode", "senior")
            if (mode == "family") buildWatcherPanel(this) else buildSeniorPanel(this)
        } catch (_: Exception) {
        }
    }

    private fun toast(msg: String) {
        // Errors from showing the toast are ignored, so a toast failure never interrupts the
        // result handling that calls it.
        try { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() } catch (_: Exception) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        column = ArgosUi.screen(this, this)
        rebuild()
    }

    companion object {
        @JvmStatic
        fun onSeniorCreateClick(createBtn: Button, timer: TextView, ctx: AppCompatActivity, activity: PairingActivity, codeBig: TextView, view: View) {
            // Disabling the button blocks a second create request while one is in flight;
            // showSeniorCodeResult re-enables it in both outcomes.
            createBtn.isEnabled = false
            timer.text = Lang.t(ctx, "יוצר קוד...", "Создаём код...")
            val uuid = DevicePreferences.getDeviceUuid(ctx)
            // Replace the default nickname with a friendlier label.
            val nick = DevicePreferences.getNickname(ctx).let {
                if (it == "ARGOS Device") "המכשיר שלי" else it
            }
            // The uuid and adjusted nickname go to a runnable on a new plain thread, so the click
            // handler returns at once.
            Thread(FamilyStatusRebuildRunnable(ctx, uuid, nick, activity, createBtn, codeBig, timer, 1)).start()
        }

        @JvmStatic
        fun applyLookupResult(ctx: AppCompatActivity, uuid: String, nick: String, activity: PairingActivity, createBtn: Button, codeBig: TextView, timer: TextView) {
                // execute() blocks until the server answers, so this method must not run on the
                // main thread. Network errors, and a malformed body that makes JSONObject throw,
                // both end as an ApiError instead of escaping as exceptions.
                val result: PairingSession<PairCode> = try {
                    val body = JSONObject()
                        .put("device_uuid", uuid)
                        .put("nickname", nick)
                    val req = Request.Builder()
                        .url("https://backend.example/pair/create")
                        .method("POST", body.toString().toRequestBody(ArgosApi.jsonMediaType))
                        .build()
                    val resp = ArgosApi.client.newCall(req).execute()
                    // use closes the response even if parsing throws. A null body becomes an empty
                    // string, which JSONObject rejects on the success path, so it turns into an
                    // ApiError through the catch.
                    resp.use { r ->
                        val text = r.body?.string() ?: ""
                        if (!r.isSuccessful) {
                            ApiError("שגיאת שרת", r.code)
                        } else {
                            val json = JSONObject(text)
                            val code = json.optString("code")
                            // An absent code key yields an empty code, and a missing expiry
                            // defaults to 900 seconds, which the UI shows as 15 minutes.
                            val expires = json.optInt("expires_in_seconds", 900)
                            ApiSuccess(PairCode(code, expires))
                        }
                    }
                } catch (e: Exception) {
                    // An exception without a message is reported as "no_network", even when the
                    // cause was parsing.
                    ApiError(e.message ?: "no_network")
                }

                // Views may only be changed on the main thread, so the result is handed over in a
                // runnable posted with runOnUiThread.
                activity.runOnUiThread(PairingLoadRunnable(createBtn, result, codeBig, activity, timer, ctx))
        }

        @JvmStatic
        fun showSeniorCodeResult(createBtn: Button, result: PairingSession<PairCode>, codeBig: TextView, activity: PairingActivity, timer: TextView, ctx: AppCompatActivity) {
                    createBtn.isEnabled = true
                    when (result) {
                        is ApiSuccess -> {
                            // Minutes use integer division: 900 seconds shows 15, 90 shows 1, and
                            // anything under 60 shows 0.
                            codeBig.text = activity.spaced(result.value.code)
                            timer.text = Lang.t(ctx,
                                "הקריאו את הקוד לבן המשפחה. בתוקף ${result.value.expiresInSeconds / 60} דקות.",
                                "Продиктуйте код члену семьи. Действует ${result.value.expiresInSeconds / 60} мин.")
                        }
                        is ApiError -> {
                            timer.text = Lang.t(ctx,
                                "לא הצלחנו ליצור קוד. בדקו חיבור לאינטרנט ונסו שוב.",
                                "Не удалось создать код. Проверьте интернет и попробуйте снова.")
                            // The toast shows the raw error text, such as an exception message,
                            // while the timer line shows a fixed hint.
                            activity.toast(result.message)
                        }
                    }
        }

        @JvmStatic
        fun onDoneClick(activity: PairingActivity, view: View) {
            // Done only finishes the activity; nothing is sent to the server on this path.
            activity.finish()
        }

        @JvmStatic
        fun onWatcherClaimClick(codeInput: EditText, emailInput: EditText, activity: PairingActivity, ctx: AppCompatActivity, claimBtn: Button, status: TextView, view: View) {
            // Normalizes the typed code: " ab 12c " becomes "AB12C". Only spaces are removed, so
            // characters such as dashes stay.
            val code = codeInput.text.toString().trim().uppercase().replace(" ", "")
            val email = emailInput.text.toString().trim()
            // Only a minimum length of 4 is checked here; whether the code exists is left to the
            // server.
            if (code.length < 4) {
                activity.toast(Lang.t(ctx, "הזינו קוד תקין", "Введите правильный код")); return
            }
            if (!(email.contains("@") && email.contains("."))) {
                activity.toast(Lang.t(ctx, "הזינו מייל תקין", "Введите правильный email")); return
            }
            // Stays disabled until showWatcherClaimResult re-enables it, so repeated taps cannot
            // send duplicate claims.
            claimBtn.isEnabled = false
            status.text = Lang.t(ctx, "משייך...", "Привязываем...")
            Thread(PairingLoadRunnable(ctx, code, email, activity, claimBtn, status)).start()
        }

        @JvmStatic
        fun claimWatcherCode(ctx: AppCompatActivity, code: String, email: String, activity: PairingActivity, claimBtn: Button, status: TextView) {
                // Blocking claim request for a background thread. watcher_name is always sent as
                // an empty string.
                val result: PairingSession<PairedDevice> = try {
                    val body = JSONObject()
                        .put("code", code)
                        .put("watcher_email", email)
                        .put("watcher_name", "")
                    val req = Request.Builder()
                        .url("https://backend.example/pair/claim")
                        .method("POST", body.toString().toRequestBody(ArgosApi.jsonMediaType))
                        .build()
                    val resp = ArgosApi.client.newCall(req).execute()
                    resp.use { r ->
                        val text = r.body?.string() ?: ""
                        when {
                            // 404 is tested before isSuccessful because a 404 is also unsuccessful
                            // and would otherwise get the generic server-error message; it is the
                            // only status with its own message.
                            r.code == 404 -> ApiError("הקוד שגוי או פג תוקף", 404)
                            !r.isSuccessful -> ApiError("שגיאת שרת", r.code)
                            else -> {
                                val json = JSONObject(text)
                                // optString turns missing keys into empty strings, so a successful
                                // response without watcher_token still produces an ApiSuccess with
                                // an empty token.
                                ApiSuccess(PairedDevice(
                                    deviceUuid = json.optString("device_uuid"),
                                    nickname = json.optString("nickname"),
                                    token = json.optString("watcher_token")
                                ))
                            }
                        }
                    }
                } catch (e: Exception) {
                    ApiError(e.message ?: "no_network")
                }

                // The email goes along with the result because it is persisted only when the claim
                // succeeds.
                activity.runOnUiThread(PairingLoadRunnable(claimBtn, result, ctx, email, activity, status))
        }

        @JvmStatic
        fun showWatcherClaimResult(claimBtn: Button, result: PairingSession<PairedDevice>, ctx: AppCompatActivity, email: String, activity: PairingActivity, status: TextView) {
                    claimBtn.isEnabled = true
                    when (result) {
                        is ApiSuccess -> {
                            // The pairing is saved before device registration, so it is kept even
                            // if registerDevice throws; that exception is ignored.
                            DevicePreferences.setWatchPairing(
                                ctx,
                                result.value.deviceUuid,
                                result.value.token,
                                result.value.nickname
                            )
                            // Remember the watcher's email.
                            DevicePreferences.setPairedEmail(ctx, email)
                            try {
                                ArgosMessagingService.registerDevice(ctx)
                            } catch (_: Exception) {
                            }
                            activity.toast(Lang.t(ctx, "שויך בהצלחה", "Успешно привязано"))
                            // Open the family status screen.
                            try { activity.startActivity(Intent(ctx, FamilyStatusActivity::class.java)) } catch (_: Exception) {}
                            // Finishing after starting the status screen removes this form from
                            // the back stack; it runs even if startActivity failed.
                            activity.finish()
                        }
                        is ApiError -> {
                            // On failure the form stays open with its inputs intact, so the user
                            // can correct the code and retry.
                            status.text = result.message
                            activity.toast(result.message)
                        }
                    }
        }

        @JvmStatic
        fun onCancelClick(activity: PairingActivity, view: View) {
            // Cancel only finishes the activity; no pairing data is written on this path.
            activity.finish()
        }
    }
}
