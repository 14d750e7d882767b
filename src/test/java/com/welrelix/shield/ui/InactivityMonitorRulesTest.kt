package com.welrelix.shield.ui

import com.welrelix.shield.services.InactivityMonitor
import com.welrelix.shield.services.InactivityMonitor.FamilyContact
import com.welrelix.shield.services.InactivityMonitor.Mode
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the family and wellness screens rest on: phone numbers, family contacts, away/shelter/Shabbat. */
@RunWith(RobolectricTestRunner::class)
class InactivityMonitorRulesTest {

    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun phoneNumbersKeepDigitsAndALeadingPlusWithin7To15Digits() {
        // Spaces, parentheses and dashes are dropped and the leading plus kept: 11 digits.
        assertEquals("+15551234567", InactivityMonitor.normalizePhone(" +1 (555) 123-4567 "))
        // A plus that is not first is dropped with the rest of the non-digits.
        assertEquals("0521234567", InactivityMonitor.normalizePhone("05+2 123 4567"))
        assertEquals("1234567", InactivityMonitor.normalizePhone("123-4567"))
        // 6 digits is below the minimum of 7 and gives an empty string.
        assertEquals("", InactivityMonitor.normalizePhone("123456"))
        // 16 digits is above the maximum of 15.
        assertEquals("", InactivityMonitor.normalizePhone("1234567890123456"))
        assertEquals("", InactivityMonitor.normalizePhone("   "))
    }

    @Test
    fun familyContactsAreCleanedDedupedAndCappedAtThree() {
        // Names are trimmed and lose '=' and newlines; numbers are normalized; a repeated number
        // and an invalid one are dropped; only the first three valid remain.
        InactivityMonitor.setFamilyContacts(ctx, listOf(
            FamilyContact(" דנה=בת\n", "052-123-4567"),
            FamilyContact("כפול", "0521234567"),
            FamilyContact("", "03-1234567"),
            FamilyContact("לא תקין", "12"),
            FamilyContact("יוסי", "+972 54 7654321"),
            FamilyContact("רביעי", "0501111111"),
        ))
        assertEquals(listOf(
            FamilyContact("דנה בת", "0521234567"),
            FamilyContact("", "031234567"),
            FamilyContact("יוסי", "+972547654321"),
        ), InactivityMonitor.getFamilyContacts(ctx))
        // The first stored contact is the family phone.
        assertEquals("0521234567", InactivityMonitor.getFamilyPhone(ctx))

        InactivityMonitor.setFamilyPhone(ctx, "abc")  // an invalid single number clears them all
        assertTrue(InactivityMonitor.getFamilyPhones(ctx).isEmpty())
    }

    @Test
    fun awayOutranksShelterWhichLasts90Minutes() {
        val now = 1_700_000_000_000L
        InactivityMonitor.recordSiren(ctx, now)
        InactivityMonitor.setAwayUntil(ctx, now + 60_000)
        // Away until now + 60 000 ms outranks the siren recorded at the same moment.
        assertEquals(Mode.AWAY, InactivityMonitor.currentMode(ctx, now))
        // When away ends the shelter still holds; it ends 90 minutes after the siren.
        assertEquals(Mode.SHELTER, InactivityMonitor.currentMode(ctx, now + 60_000))
        assertEquals(Mode.NORMAL, InactivityMonitor.currentMode(ctx, now + 90 * 60_000))
        InactivityMonitor.setAwayUntil(ctx, now + 120 * 60_000)
        // Clearing away brings the shelter back, even though away was set to end later.
        InactivityMonitor.clearAway(ctx)
        assertEquals(Mode.SHELTER, InactivityMonitor.currentMode(ctx, now + 1))
    }

    /**
     * Takes a 1-based month, while Calendar counts from 0.
     */
    private fun jerusalem(y: Int, m: Int, d: Int, h: Int, min: Int): Long =
        Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem")).apply { clear(); set(y, m - 1, d, h, min) }.timeInMillis

    @Test
    fun shabbatRunsFromFridayCandlesToSaturdayTzeitAndCoversHolidays() {
        assertTrue(InactivityMonitor.isShabbatWindow(ctx, jerusalem(2024, 6, 14, 19, 20)))   // Friday, after candles
        assertFalse(InactivityMonitor.isShabbatWindow(ctx, jerusalem(2024, 6, 14, 18, 30)))  // Friday, before
        assertTrue(InactivityMonitor.isShabbatWindow(ctx, jerusalem(2024, 6, 15, 12, 0)))    // Saturday noon
        assertFalse(InactivityMonitor.isShabbatWindow(ctx, jerusalem(2024, 6, 15, 22, 30)))  // after tzeit
        assertFalse(InactivityMonitor.isShabbatWindow(ctx, jerusalem(2024, 6, 12, 12, 0)))   // Wednesday
        assertTrue(InactivityMonitor.isShabbatWindow(ctx, jerusalem(2026, 9, 21, 12, 0)))    // a listed holiday, Monday
        // With observance off, the window never applies, even on Saturday noon.
        InactivityMonitor.setObserveShabbat(ctx, false)
        assertFalse(InactivityMonitor.isShabbatWindow(ctx, jerusalem(2024, 6, 15, 12, 0)))
    }
}
