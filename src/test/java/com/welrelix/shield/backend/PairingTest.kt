package com.welrelix.shield.backend

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.welrelix.shield.backend.StandIn.until
import com.welrelix.shield.services.DevicePreferences
import com.welrelix.shield.ui.FamilyStatusActivity
import com.welrelix.shield.ui.PairingActivity
import com.welrelix.shield.ui.allViews
import com.welrelix.shield.ui.texts
import com.welrelix.shield.ui.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 6 with job 5's remote view: a senior's code, claimed by the watcher, who then sees the status. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {

    @Test
    fun seniorCodeIsClaimedByTheWatcherWhoThenSeesTheRemoteStatus() {
        val app = RuntimeEnvironment.getApplication()
        StandIn.server
        val senior = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        senior.view("צור קוד שיוך").performClick()
        var code = ""
        // The code arrives asynchronously, so the screen is polled.
        until("pairing code") {
            // The screen shows six characters two spaces apart, as "A  B  C  D  E  F". Removing
            // the spaces gives the plain code.
            code = allViews(senior.window.decorView).filterIsInstance<TextView>().firstOrNull { Regex("(\\S  ){5}\\S").matches(it.text) }
                ?.text?.toString()?.replace(" ", "") ?: ""
            code.isNotEmpty()
        }
        assertTrue(senior.texts().contains("הקריאו את הקוד לבן המשפחה. בתוקף 15 דקות."))

        // With user_mode set to family, the next PairingActivity shows the code and email fields.
        app.getSharedPreferences("argos_app", Context.MODE_PRIVATE).edit().putString("user_mode", "family").commit()
        val watcher = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        // Destructuring takes the first two EditTexts in view order: code, then email.
        val (codeField, emailField) = allViews(watcher.window.decorView).filterIsInstance<EditText>()
        emailField.setText("dana@mail.example")
        // A code the stand-in never issues ('O' is not among its letters) gets the wrong-code message.
        codeField.setText("NOCODE")
        watcher.view("שייך עכשיו").performClick()
        until("wrong-code answer") { watcher.texts().contains("הקוד שגוי או פג תוקף") }

        // For example, "ABCDEF" is typed as "ab cd ef". The claim must still accept it.
        codeField.setText(code.lowercase().chunked(2).joinToString(" "))
        watcher.view("שייך עכשיו").performClick()
        until("pairing") { watcher.isFinishing }
        // Both roles ran on one device, so the watched uuid is this device's own.
        assertEquals(DevicePreferences.getDeviceUuid(app), DevicePreferences.getWatchedDeviceUuid(app))
        // The senior screen sent no nickname, and this is the one stored.
        assertEquals("המכשיר שלי", DevicePreferences.getWatchedNickname(app))

        // A successful claim opens the family status screen.
        val next = shadowOf(watcher).nextStartedActivity
        assertEquals(FamilyStatusActivity::class.java.name, next.component?.className)
        val family = Robolectric.buildActivity(FamilyStatusActivity::class.java, next).setup().get()
        // No heartbeat has reached the stand-in yet, so it answers "attention" with no battery known.
        until("remote status") { family.texts().contains("כדאי לבדוק מה שלומו") }
        assertTrue(family.texts().contains("מצב המכשיר שלי"))
        assertTrue(family.texts().contains("לא ידוע"))
    }
}
