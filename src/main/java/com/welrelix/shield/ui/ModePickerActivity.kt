package com.welrelix.shield.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.welrelix.shield.R

/**
 * Lets the user choose between senior and family mode, stores the choice
 * and continues to the consent screen. The admin option is shown disabled.
 */
class ModePickerActivity : AppCompatActivity() {

    /**
     * The mode is written before consent is shown. LauncherActivity will therefore send the user
     * to consent, not the picker, on the next launch even if consent is abandoned.
     */
    private fun selectMode(mode: String) {
        getSharedPreferences("argos_app", MODE_PRIVATE)
            .edit().putString("user_mode", mode).apply()
        startActivity(Intent(this, ConsentActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mode_picker)
        findViewById<Button>(R.id.btnSeniorMode).setOnClickListener(ModePickerClickListener(this, 0))
        findViewById<Button>(R.id.btnFamilyMode).setOnClickListener(ModePickerClickListener(this, 1))
        // Admin mode is shown but disabled.
        findViewById<Button>(R.id.btnAdminMode).apply {
            isEnabled = false
            alpha = 0.4f
        }
    }

    companion object {
        /** Senior mode button. */
        @JvmStatic
        fun onSeniorModeClicked(activity: ModePickerActivity, view: android.view.View) {
            activity.selectMode("senior")
        }

        /** Family mode button. */
        @JvmStatic
        fun onFamilyModeClicked(activity: ModePickerActivity, view: android.view.View) {
            activity.selectMode("family")
        }
    }
}
