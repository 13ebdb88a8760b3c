package com.selnotra.app.domain

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/**
 * Arbeitstage-Kalender eines Betriebs: gesetzliche Feiertage (nach
 * Region, [PublicHolidays]) plus frei definierte Betriebsferien.
 */
data class WorkCalendar(
    val region: String = "",
    val closedDays: Set<LocalDate> = emptySet(),
) {

    /** Name des Arbeitsfreien Tages, `null` wenn normaler Werktag. */
    fun holidayName(date: LocalDate): String? =
        PublicHolidays.of(region, date.year)[date]
            ?: if (date in closedDays) "Betriebsruhe" else null

    /** Werktag: weder Wochenende noch Feiertag/Betriebsferien. */
    fun isWorkingDay(date: LocalDate): Boolean =
        date.dayOfWeek != DayOfWeek.SATURDAY && date.dayOfWeek != DayOfWeek.SUNDAY &&
            holidayName(date) == null

    /**
     * parseDays and invalidDays split and parse the same way, so invalidDays lists exactly the
     * entries parseDays drops. For example, "01.05.2024; 31.02.2024, ,24.12.2024" parses to 1 May
     * and 24 Dec, and invalidDays returns ["31.02.2024"]. STRICT rejects 31.02 instead of
     * adjusting it, and needs "uuuu" rather than "yyyy".
     */
    companion object {

        /** Datumsformat der Einträge: `dd.MM.uuuu`, strikt geprüft. */
        private val formatter: DateTimeFormatter =
            DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT)

        /**
         * Unreadable closed-day entries are dropped here without notice. Use invalidDays to report
         * them.
         */
        fun of(company: CompanyProfile): WorkCalendar = WorkCalendar(
            region = PublicHolidays.normalizeRegion(company.holidayRegion),
            closedDays = parseDays(company.closedDays),
        )

        /**
         * Parst die Betriebsferien-Liste (`;`/`,`/Zeilenumbruch getrennt);
         * unlesbare Einträge entfallen.
         */
        fun parseDays(text: String): Set<LocalDate> =
            text.split(';', ',', '\n')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .mapNotNull { runCatching { LocalDate.parse(it, formatter) }.getOrNull() }
                .toSet()

        /**
         * Liefert die Einträge, die sich nicht als Datum lesen lassen —
         * leere Einträge ignoriert.
         */
        fun invalidDays(text: String): List<String> =
            text.split(';', ',', '\n')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .filter { runCatching { LocalDate.parse(it, formatter) }.isFailure }
    }
}
