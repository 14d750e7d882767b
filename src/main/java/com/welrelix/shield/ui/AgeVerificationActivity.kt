package com.welrelix.shield.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang

/**
 * First screen of the route: the user confirms once that they are an adult, then the launcher
 * decides where to go next.
 */
class AgeVerificationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ArgosUi.screen(this, this)
        root.addView(ArgosUi.brandMark(this))
        root.addView(ArgosUi.title(this, Lang.t(this, "אימות גיל", "Подтверждение возраста")))
        root.addView(
            ArgosUi.subtitle(
                this,
                Lang.t(
                    this,
                    "ARGOS מיועד למבוגרים. כדי להמשיך, אשר/י שמלאו לך 18 שנים.",
                    "ARGOS предназначен для взрослых. Чтобы продолжить, подтвердите, что вам есть 18 лет.",
                ),
            ),
        )
        root.addView(ArgosUi.spacer(this, 8))
        root.addView(
            ArgosUi.bigButton(this, Lang.t(this, "אני בן/בת 18 ומעלה", "Мне есть 18 лет")).apply {
                setOnClickListener { confirm() }
            },
        )
    }

    /** Stores the confirmation and hands the route back to the launcher. */
    private fun confirm() {
        try {
            getSharedPreferences("argos_app", MODE_PRIVATE).edit().putBoolean(KEY_VERIFIED, true).apply()
            startActivity(Intent(this, LauncherActivity::class.java))
        } catch (_: Exception) {
        }
        finish()
    }

    companion object {
        private const val KEY_VERIFIED = "age_verified"

        /** True once the user has confirmed their age on this device. */
        fun isVerified(ctx: Context): Boolean = try {
            ctx.getSharedPreferences("argos_app", Context.MODE_PRIVATE).getBoolean(KEY_VERIFIED, false)
        } catch (_: Exception) {
            false
        }
    }
}
