/*
 * Checks that a wish date is counted in the shop's working days, skipping weekends, regional
 * holidays and configured closed days, and is then mapped to a delivery tier. configure sets a
 * global calendar, so it is reset after each test.
 */
package com.selnotra.app.domain

import java.time.LocalDate
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DeliveryDatePlannerTest {
    // Thursday before Ascension Day 2026 (14 May) in Bavaria.
    private val today = LocalDate.of(2026, 5, 7)

    @AfterEach
    fun defaultCalendar() { DeliveryDatePlanner.calendar = WorkCalendar() }

    @Test
    fun wishDateIsCountedInTheShopsWorkingDays() {
        DeliveryDatePlanner.configure(CompanyProfile(holidayRegion = "DE-BY", closedDays = "12.05.2026"))
        // Fri 8, Mon 11, Wed 13 count; Tue 12 is closed and Thu 14 a holiday.
        val fast = DeliveryDatePlanner.evaluate("15.05.2026", today)
        assertTrue(fast.valid)
        // Four working days, counted up to and including the wish date, give the fast tier. Three
        // days give express.
        assertEquals(4, fast.workingDays)
        assertEquals(DeliveryTier.FAST, fast.tier)
        assertEquals(DeliveryTier.EXPRESS, DeliveryDatePlanner.evaluate("13.05.2026", today).tier)
        val holiday = DeliveryDatePlanner.evaluate("14.05.2026", today)
        assertFalse(holiday.valid)
        assertTrue(holiday.message.contains("Christi Himmelfahrt"))
        // A Saturday, an impossible date and today itself are all rejected.
        assertFalse(DeliveryDatePlanner.evaluate("09.05.2026", today).valid)
        assertFalse(DeliveryDatePlanner.evaluate("31.02.2026", today).valid)
        assertFalse(DeliveryDatePlanner.evaluate("07.05.2026", today).valid)
        // Express is three working days: Fri 8, Mon 11, Wed 13.
        assertEquals("13.05.2026", DeliveryDatePlanner.dateFor(DeliveryTier.EXPRESS, today))
    }
}
