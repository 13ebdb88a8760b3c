/*
 * Checks the Easter date and the per-state German holiday maps, which are keyed by LocalDate and
 * hold the holiday's name. Region codes are trimmed and accept lower case and an underscore
 * ("de_by"), while a bare "BY" without the country gives an empty map. In 2008, Ascension and 1
 * May fall on the same date, and the map must hold "Christi Himmelfahrt" for that day.
 */
package com.selnotra.app.domain

import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PublicHolidaysTest {
    @Test
    fun regionalHolidaysFollowEasterAndState() {
        assertEquals(LocalDate.of(2024, 3, 31), PublicHolidays.easterSunday(2024))
        val bavaria = PublicHolidays.of(" de_by ", 2024)
        assertEquals("Fronleichnam", bavaria[LocalDate.of(2024, 5, 30)])
        assertEquals("Karfreitag", bavaria[LocalDate.of(2024, 3, 29)])
        val saxony = PublicHolidays.of("DE-SN", 2024)
        assertEquals("Buß- und Bettag", saxony[LocalDate.of(2024, 11, 20)])
        assertFalse(LocalDate.of(2024, 5, 30) in saxony)
        assertTrue(PublicHolidays.of("BY", 2024).isEmpty())
        assertEquals("Christi Himmelfahrt", PublicHolidays.of("DE-HE", 2008)[LocalDate.of(2008, 5, 1)])
    }
}
