package com.welrelix.shield.ui

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.SoundPrefs
import com.welrelix.shield.ui.senior.SeniorSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 4: senior settings: language buttons, fall-alarm sound, call-guard role request. */
@RunWith(RobolectricTestRunner::class)
class SeniorSettingsActivityTest {

    @Test
    fun languageSoundAndCallGuard() {
        val controller = Robolectric.buildActivity(SeniorSettingsActivity::class.java).setup()
        val screen = controller.get()

        screen.click("בחר צליל")
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.action)
        val chosen = Uri.parse("content://media/internal/audio/media/7")
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen))
        assertEquals(chosen, SoundPrefs.getFallAlarm(screen))

        screen.click("הפעל שומר שיחות")
        assertEquals("android.app.role.action.REQUEST_ROLE", shadowOf(screen).nextStartedActivityForResult.intent.action)

        screen.click("Русский")
        assertEquals("ru", InactivityMonitor.getLanguage(screen))
        assertTrue(controller.get().texts().contains("Настройки"))
    }
}
