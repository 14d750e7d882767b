package com.welrelix.shield.ui

import android.Manifest
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.welrelix.shield.services.KnownPlaces
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 8: known places: the location prompt, mark, home, rename, remove and "where is the phone". */
@RunWith(RobolectricTestRunner::class)
class KnownPlacesActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun withoutLocationOnlyThePromptShows() {
        val screen = Robolectric.buildActivity(KnownPlacesActivity::class.java).setup().get()
        // Without location permission, the locate button is not shown.
        assertFalse(screen.texts().contains("איפה הטלפון עכשיו"))
        screen.click("אפשר מיקום לאיכון")
        assertTrue(shadowOf(screen).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    @Test
    fun markHomeRenameLocateAndRemoveThePlace() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        connectWifi("AA:BB:CC:00:11:22", "Cohen")
        val screen = Robolectric.buildActivity(KnownPlacesActivity::class.java).setup().get()

        screen.click("סמן את הרשת הנוכחית כמקום בטוח")
        assertEquals("נשמר כמקום בטוח", ShadowToast.getTextOfLatestToast())
        // The place takes the network's name and is marked safe.
        assertTrue(screen.texts().contains("Cohen • בטוח"))

        screen.click("בית")
        // Marking it as home puts the home tag before the safe tag.
        assertTrue(screen.texts().contains("Cohen • בית • בטוח"))

        screen.click("שם")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        allViews(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("אצל הילדים")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The list is read only after idle(), once the dialog's click has been handled.
        idle()
        assertTrue(screen.texts().contains("אצל הילדים • בית • בטוח"))

        screen.click("איפה הטלפון עכשיו")
        // The locate toast uses the place's new name.
        assertEquals("נמצא ליד: אצל הילדים", ShadowToast.getTextOfLatestToast())

        screen.click("מחק")
        // Removing the only place empties the stored list and takes its remove button away.
        assertTrue(KnownPlaces.list(screen).isEmpty())
        assertTrue(allViews(screen.window.decorView).none { it is Button && it.text == "מחק" })
    }
}
