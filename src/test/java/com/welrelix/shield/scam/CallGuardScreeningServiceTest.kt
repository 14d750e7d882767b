package com.welrelix.shield.scam

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import com.welrelix.shield.services.CallGuardScreeningService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallScreeningService

/** Job 13: every call is allowed; unknown or withheld callers get a card, once per number per 30 s. */
@RunWith(RobolectricTestRunner::class)
class CallGuardScreeningServiceTest {

    /** The phone's contacts: only [KNOWN] is saved. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * A PhoneLookup URI ends in the number looked up. Only KNOWN gets a row, and every other
         * number gets an empty cursor.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(ContactsContract.PhoneLookup._ID)).apply { if (uri.lastPathSegment == KNOWN) addRow(arrayOf(1)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun unknownAndWithheldCallersGetACardOncePerWindowAndEveryCallIsAllowed() {
        val app = RuntimeEnvironment.getApplication()
        // Registered under the contacts authority, so the service's lookups reach this provider.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        // Without READ_CONTACTS the lookup would not be allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val service = Robolectric.buildService(CallGuardScreeningService::class.java).create().get()
        val manager = service.getSystemService(NotificationManager::class.java)
        /** Screens an incoming call and returns the title of the card it posted, if any. */
        fun screen(number: String?): String? {
            // All cards are cleared first, so singleOrNull sees only this call's card.
            manager.cancelAll()
            val details = CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING)
                .apply { if (number != null) setHandle(Uri.fromParts("tel", number, null)) }.build()
            service.onScreenCall(details)
            val response: CallScreeningService.CallResponse =
                Shadow.extract<ShadowCallScreeningService>(service).lastRespondToCallInput.get().callResponse
            // Every call is allowed, whether it gets a card or not.
            assertFalse(response.disallowCall || response.rejectCall)
            return shadowOf(manager).allNotifications.singleOrNull()?.extras?.getString(Notification.EXTRA_TITLE)
        }
        // The clock moves past one 30 s window before the first call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))

        assertEquals(null, screen(null))                 // protection not switched on
        // Without consent no card is posted. From here on, cards follow.
        app.getSharedPreferences("argos_app", 0).edit().putBoolean("has_consented", true).commit()
        assertTrue(screen(null)!!.endsWith("(מספר חסום)"))
        assertEquals(null, screen(null))                 // same caller within 30 s
        assertEquals("שיחה ממספר לא מוכר: +972541234567", screen("+972541234567"))
        // A saved contact gets no card.
        assertEquals(null, screen(KNOWN))
        // After 31 s the withheld caller's window is over and the card comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(screen(null)!!.endsWith("(מספר חסום)"))
    }

    companion object {
        const val KNOWN = "+972509998877"
    }
}
