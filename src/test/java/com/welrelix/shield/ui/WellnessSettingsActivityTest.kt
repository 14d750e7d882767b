package com.welrelix.shield.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.welrelix.shield.services.DeviceTheftMonitor
import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.InactivityMonitor.FamilyContact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 7: up to 3 family contacts (typed or picked), the test SMS, the switches, the siren pause. */
@RunWith(RobolectricTestRunner::class)
class WellnessSettingsActivityTest {

    /** The phone's contacts app, answering the picked row. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("data1", "display_name")).apply { addRow(arrayOf("054-7654321", "רונית")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private val phone = "05X-XXXXXXX"
    private val name = "לדוגמה: הבן יוסי"

    @Test
    fun contactsAreNormalisedPackedAndPickedIntoTheirRow() {
        val screen = Robolectric.buildActivity(WellnessSettingsActivity::class.java).setup().get()
        screen.field(name, 0).setText("יוסי")
        screen.field(name, 1).setText("דנה")
        screen.field(phone, 1).setText("+972 (52) 123-4567")
        screen.field(phone, 2).setText("123")
        screen.click("✓ שמור ובדוק עכשיו")
        assertEquals(listOf(FamilyContact("דנה", "+972521234567")), InactivityMonitor.getFamilyContacts(screen))
        assertEquals("נשמרו 1 אנשי קשר. חלק מהמספרים לא היו תקינים ולא נשמרו.", ShadowToast.getTextOfLatestToast())

        // Reopened, the stored contact fills the first row; a contact picked for row 3 lands there.
        val again = Robolectric.buildActivity(WellnessSettingsActivity::class.java).setup().get()
        assertEquals("+972521234567", again.field(phone, 0).text.toString())
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        (allViews(again.window.decorView).filter { it is android.widget.Button && it.text == "בחר מאנשי הקשר בטלפון" })[2].performClick()
        val pick = shadowOf(again).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(again).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")))
        assertEquals("רונית", again.field(name, 2).text.toString())
        assertEquals(
            listOf(FamilyContact("דנה", "+972521234567"), FamilyContact("רונית", "0547654321")),
            InactivityMonitor.getFamilyContacts(again),
        )
    }

    @Test
    fun testSmsSwitchesSirenAndLinks() {
        val screen = Robolectric.buildActivity(WellnessSettingsActivity::class.java).setup().get()
        screen.field(phone, 0).setText("0521234567")
        val test = allViews(screen.window.decorView).filter { it is android.widget.Button && it.text == "שלח הודעת בדיקה" }
        test[1].performClick()
        assertEquals("אין מספר תקין לשליחת בדיקה", ShadowToast.getTextOfLatestToast())
        test[0].performClick()
        assertEquals("צריך הרשאת שליחת SMS כדי לשלוח בדיקה", ShadowToast.getTextOfLatestToast())

        screen.switchFor("בדיקת שלום").isChecked = false
        assertFalse(InactivityMonitor.isEnabled(screen))
        screen.switchFor("הגנת מכשיר").isChecked = false
        assertFalse(DeviceTheftMonitor.isEnabled(screen))
        screen.switchFor("התחשבות בשבת וחג").isChecked = false
        assertFalse(InactivityMonitor.isObserveShabbat(screen))
        screen.switchFor("ממשק והודעות ברוסית").isChecked = true
        assertEquals("ru", InactivityMonitor.getLanguage(screen))

        screen.click("יש אזעקה — אני במרחב מוגן")
        assertTrue(InactivityMonitor.isShelterSuppression(screen))

        for ((label, target) in mapOf(
            "הצג בדיקת שלום עכשיו (בדיקה)" to WellnessCheckActivity::class.java,
            "בדיקת הגנה מלאה" to HealthCheckActivity::class.java,
            "מסך משפחה" to FamilyStatusActivity::class.java,
        )) {
            screen.click(label)
            assertEquals(label, target.name, screen.startedClass())
        }
    }
}
