package com.welrelix.shield.ui

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.welrelix.shield.ui.senior.SeniorMainActivity

/**
 * Entry screen: routes the user to age verification, the mode picker, consent,
 * onboarding or the home screen of the chosen mode, then finishes.
 */
class LauncherActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("argos_app", MODE_PRIVATE)
        routeUser()
        // finish runs right after routing, so this activity never stays on the back stack. Back
        // from the target screen leaves the app instead of returning here.
        finish()
    }

    private fun routeUser() {
        if (!AgeVerificationActivity.isVerified(this)) {
            startActivity(Intent(this, AgeVerificationActivity::class.java))
            return
        }
        val mode = prefs.getString("user_mode", null)
        val consented = prefs.getBoolean("has_consented", false)
        val onboarded = prefs.getBoolean("onboarded", false)
        // The order matters. With no mode chosen, the picker is shown even if consent is missing.
        // Onboarding is required only for senior mode.
        when {
            mode == null -> startActivity(Intent(this, ModePickerActivity::class.java))
            !consented -> startActivity(Intent(this, ConsentActivity::class.java))
            mode == "senior" && !onboarded -> startActivity(Intent(this, OnboardingActivity::class.java))
            else -> goToMainForMode(mode)
        }
    }

    /** Opens the home screen of the given mode; an unknown mode goes back to the mode picker. */
    private fun goToMainForMode(mode: String) {
        // A stored mode other than "senior" or "family" sends the user back to the picker, which
        // overwrites user_mode.
        val target = when (mode) {
            "senior" -> Intent(this, SeniorMainActivity::class.java)
            "family" -> Intent(this, FamilyStatusActivity::class.java)
            else -> Intent(this, ModePickerActivity::class.java)
        }
        startActivity(target)
    }
}
