package com.welrelix.shield.ui

import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.api.EventLogger
import com.welrelix.shield.services.FallDetector
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.NotificationChannels
import com.welrelix.shield.services.SoundPrefs
import com.welrelix.shield.services.ThreatReporter
import com.welrelix.shield.services.WellnessSmsSender
import com.welrelix.shield.ui.components.ArgosUi
import com.welrelix.shield.ui.components.Lang

/**
 * Shown after a suspected fall: a siren, vibration and a countdown. "I'm OK" stops it; "need
 * help" or the end of the countdown sends the fall alert to the family.
 */
class FallAlertActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var countdown: TextView
    private var secondsLeft = 30
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    /** Set on the first answer (or timeout), so the outcome is handled once. */
    private var resolved = false

    private val tick = object : Runnable {
        override fun run() {
            if (resolved) return
            secondsLeft--
            if (secondsLeft <= 0) {
                sendHelp(this@FallAlertActivity, "timeout")
                return
            }
            countdown.text = countdownText()
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        secondsLeft = try { InactivityMonitor.getFallGraceSeconds(this) } catch (_: Exception) { 30 }

        val root = ArgosUi.screen(this, this)
        root.addView(ArgosUi.brandMark(this))
        root.addView(ArgosUi.title(this, Lang.t(this, "זוהתה נפילה! את/ה בסדר?", "Обнаружено падение! Вы в порядке?")))
        countdown = TextView(this).apply {
            text = countdownText()
            setTextColor(0xFFD4B556.toInt()); textSize = 22f; textAlignment = View.TEXT_ALIGNMENT_CENTER
            setPadding(0, ArgosUi.dp(this@FallAlertActivity, 16), 0, ArgosUi.dp(this@FallAlertActivity, 16))
        }
        root.addView(countdown)
        root.addView(
            ArgosUi.bigButton(this, Lang.t(this, "אני בסדר", "Я в порядке")).apply {
                setOnClickListener(FallAlertClickListener(this@FallAlertActivity, 0))
            },
        )
        root.addView(
            ArgosUi.bigButton(this, Lang.t(this, "צריך עזרה", "Нужна помощь"), false).apply {
                setOnClickListener(FallAlertClickListener(this@FallAlertActivity, 1))
            },
        )

        startAlarm()
        handler.postDelayed(tick, 1000L)
    }

    private fun countdownText(): String =
        Lang.t(this, "המשפחה תקבל הודעה בעוד $secondsLeft שניות", "Семья получит сообщение через $secondsLeft сек")

    /** Siren on the alarm stream (the chosen sound, else the system alarm) and a looping vibration. */
    private fun startAlarm() {
        try {
            val uri = SoundPrefs.getFallAlarm(this) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ringtone = RingtoneManager.getRingtone(this, uri)?.apply {
                audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                play()
            }
        } catch (_: Exception) {
        }
        try {
            @Suppress("DEPRECATION")
            vibrator = getSystemService(Vibrator::class.java)
            vibrator?.vibrate(NotificationChannels.createVibrationWaveform(longArrayOf(0, 800, 400)))
        } catch (_: Exception) {
        }
    }

    private fun stopAlarm() {
        handler.removeCallbacks(tick)
        try { ringtone?.stop() } catch (_: Exception) { }
        try { vibrator?.cancel() } catch (_: Exception) { }
        try { getSystemService(NotificationManager::class.java).cancel(FallDetector.NOTIF_ID) } catch (_: Exception) { }
    }

    override fun onDestroy() {
        stopAlarm()
        super.onDestroy()
    }

    companion object {
        /** "I'm OK": stops the siren, counts as activity and reports the outcome. */
        @JvmStatic
        fun onOkClick(activity: FallAlertActivity, view: View) {
            if (activity.resolved) return
            activity.resolved = true
            activity.stopAlarm()
            try { InactivityMonitor.recordInteraction(activity) } catch (_: Exception) { }
            EventLogger.reportAlertOutcome(activity, "fall", "ok")
            activity.finish()
        }

        /** "Need help": sends the fall alert to the family now. */
        @JvmStatic
        fun onNeedHelpClick(activity: FallAlertActivity, view: View) {
            sendHelp(activity, "help")
        }

        /**
         * Sends the FALL alert to the family and reports the outcome. The alert sender reports the
         * incident itself when it sends; when it does not (no number, throttled), the incident is
         * reported here so the backend still learns of the fall.
         */
        private fun sendHelp(activity: FallAlertActivity, verdict: String) {
            if (activity.resolved) return
            activity.resolved = true
            activity.stopAlarm()
            EventLogger.reportAlertOutcome(activity, "fall", verdict)
            val ctx = activity.applicationContext
            Thread {
                try {
                    if (!WellnessSmsSender.sendFamilyAlert(ctx, WellnessSmsSender.AlertKind.FALL)) {
                        ThreatReporter.reportAlert(ctx, "FALL", verdict)
                    }
                } catch (_: Exception) {
                }
            }.start()
            Toast.makeText(activity, Lang.t(activity, "שולחים הודעה למשפחה", "Отправляем сообщение семье"), Toast.LENGTH_LONG).show()
            activity.finish()
        }
    }
}
