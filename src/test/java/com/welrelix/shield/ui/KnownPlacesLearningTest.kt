package com.welrelix.shield.ui

import android.Manifest
import android.os.SystemClock
import com.welrelix.shield.services.KnownPlaces
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Known-place learning: 2 days or 8 samples make a place known; the most night samples (2+) make home. */
@RunWith(RobolectricTestRunner::class)
// Instrumented, KnownPlaces reads Robolectric's clock through System.currentTimeMillis.
@Config(instrumentedPackages = ["com.welrelix.shield.services.KnownPlaces"])
class KnownPlacesLearningTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Moves the clock forward to a local day and hour of January 1970. */
    private fun at(day: Int, hour: Int, minute: Int = 0) {
        // Calendar.getInstance uses the default zone, so the hours are local; month 0 is January.
        SystemClock.setCurrentTimeMillis(Calendar.getInstance().apply { clear(); set(1970, 0, day, hour, minute) }.timeInMillis)
    }

    /**
     * The stored BSSID is lowercase, so lookups use the lowercase form.
     */
    private fun place(bssid: String) = KnownPlaces.list(app).single { it.optString("bssid") == bssid }

    @Test
    fun placesAreLearnedByDaysOrSamplesAndHomeByNights() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        connectWifi("AA:00:00:00:00:01", "Home")
        at(5, 14); KnownPlaces.observe(app)
        // One sample on a single day is not yet enough.
        assertFalse(place("aa:00:00:00:00:01").optBoolean("known"))
        assertEquals("אין עדיין מידע מיקום", KnownPlaces.lastSeenHe(app))
        at(6, 14); KnownPlaces.observe(app)
        // A sample on a second day makes the place known.
        assertTrue(place("aa:00:00:00:00:01").optBoolean("known"))
        assertEquals("נראה לאחרונה: Home, היום 14:00", KnownPlaces.lastSeenHe(app))
        at(6, 23, 30); KnownPlaces.observe(app)
        // After the 23:30 sample it is still not home; the 01:00 sample below makes it home.
        assertFalse(place("aa:00:00:00:00:01").optBoolean("home"))
        at(7, 1); KnownPlaces.observe(app)
        assertTrue(place("aa:00:00:00:00:01").optBoolean("home"))
        // Becoming home also sets the label.
        assertEquals("בית", place("aa:00:00:00:00:01").optString("label"))

        connectWifi("BB:00:00:00:00:02", "Kids")
        at(7, 10)
        // Seven samples on one day stay below the eight that are needed.
        repeat(7) { KnownPlaces.observe(app) }
        assertFalse(place("bb:00:00:00:00:02").optBoolean("known"))
        KnownPlaces.observe(app)
        assertTrue(place("bb:00:00:00:00:02").optBoolean("known"))
        assertFalse(place("bb:00:00:00:00:02").optBoolean("home"))

        connectWifi("02:00:00:00:00:00", "Hidden")  // what Android reports without location access
        KnownPlaces.observe(app)
        // The placeholder BSSID is never stored, so the count stays at two.
        assertEquals(2, KnownPlaces.list(app).size)

        KnownPlaces.setHome(app, "bb:00:00:00:00:02")  // the user's own choice
        connectWifi("AA:00:00:00:00:01", "Home")
        at(8, 2); KnownPlaces.observe(app)              // more nights at the other network
        // A home the user chose is kept, even when another place gathers more night samples.
        assertTrue(place("bb:00:00:00:00:02").optBoolean("home"))

        // Two places plus ten more fill the list at twelve.
        repeat(10) { connectWifi("CC:00:00:00:00:1$it", "Cafe"); KnownPlaces.observe(app) }
        connectWifi("DD:00:00:00:00:01", "Park")       // a thirteenth network finds the list full
        assertFalse(KnownPlaces.markCurrentKnown(app, "Park"))
    }
}
