package com.selnotra.app.domain

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Public holidays per German Bundesland.
 *
 * Moveable feasts are computed from the Anonymous Gregorian (Meeus) Easter algorithm.
 */
object PublicHolidays {
    /** 16 Bundesländer as ISO 3166-2 (`DE-<state>`) with display names. */
    val regions: List<Pair<String, String>> = listOf(
        "DE-BW" to "Baden-Württemberg",
        "DE-BY" to "Bayern",
        "DE-BE" to "Berlin",
        "DE-BB" to "Brandenburg",
        "DE-HB" to "Bremen",
        "DE-HH" to "Hamburg",
        "DE-HE" to "Hessen",
        "DE-MV" to "Mecklenburg-Vorpommern",
        "DE-NI" to "Niedersachsen",
        "DE-NW" to "Nordrhein-Westfalen",
        "DE-RP" to "Rheinland-Pfalz",
        "DE-SL" to "Saarland",
        "DE-SN" to "Sachsen",
        "DE-ST" to "Sachsen-Anhalt",
        "DE-SH" to "Schleswig-Holstein",
        "DE-TH" to "Thüringen",
    )

    /**
     * Accepts case and underscore variants, so " de_by " becomes "DE-BY". A bare "BY" or an
     * unknown code gives "", which means no region.
     */
    fun normalizeRegion(raw: String): String {
        val candidate = raw.trim().uppercase().replace('_', '-')
        return if (regions.any { it.first == candidate }) candidate else ""
    }

    /** Easter Sunday (Anonymous Gregorian / Meeus algorithm) — the anchor for all moveable feasts. */
    fun easterSunday(year: Int): LocalDate {
        // Integer arithmetic throughout. For 2024: a=10, h=4, l=5, m=0, so month=123/31=3 and
        // day=123%31+1=31, giving March 31.
        val a = year % 19
        val b = year / 100
        val c = year % 100
        val d = b / 4
        val e = b % 4
        val f = (b + 8) / 25
        val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4
        val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        val month = (h + l - 7 * m + 114) / 31
        val day = (h + l - 7 * m + 114) % 31 + 1
        return LocalDate.of(year, month, day)
    }

    /**
     * All public holidays of [region] in [year] as date → name. Unknown/blank region or pre-1995
     * years yield an empty map.
     */
    fun of(region: String, year: Int): Map<LocalDate, String> {
        val state = normalizeRegion(region)
        // Before 1995 no holidays are produced, even for valid states.
        if (state.isEmpty() || year < 1995) return emptyMap()

        val easter = easterSunday(year)
        // The map keeps insertion order. A later add on an existing date replaces the name and
        // keeps the position. In 2008, Ascension fell on May 1 and replaced "Tag der Arbeit".
        val holidays = linkedMapOf<LocalDate, String>()
        fun add(date: LocalDate, name: String) { holidays[date] = name }

        // Nationwide (all Bundesländer).
        add(LocalDate.of(year, 1, 1), "Neujahr")
        // Offsets from Easter Sunday: Good Friday is -2, Ascension +39, Whit Monday +50, Corpus
        // Christi +60.
        add(easter.minusDays(2), "Karfreitag")
        add(easter.plusDays(1), "Ostermontag")
        add(LocalDate.of(year, 5, 1), "Tag der Arbeit")
        add(easter.plusDays(39), "Christi Himmelfahrt")
        add(easter.plusDays(50), "Pfingstmontag")
        add(LocalDate.of(year, 10, 3), "Tag der Deutschen Einheit")
        add(LocalDate.of(year, 12, 25), "1. Weihnachtstag")
        add(LocalDate.of(year, 12, 26), "2. Weihnachtstag")

        // Dreikönigstag: BW, BY, ST.
        if (state in setOf("DE-BW", "DE-BY", "DE-ST")) add(LocalDate.of(year, 1, 6), "Heilige Drei Könige")

        // Frauentag: BE seit 2019, MV seit 2023.
        if ((state == "DE-BE" && year >= 2019) || (state == "DE-MV" && year >= 2023)) {
            add(LocalDate.of(year, 3, 8), "Internationaler Frauentag")
        }

        // Fronleichnam: BW, BY, HE, NW, RP, SL.
        if (state in setOf("DE-BW", "DE-BY", "DE-HE", "DE-NW", "DE-RP", "DE-SL")) {
            add(easter.plusDays(60), "Fronleichnam")
        }
        // Mariä Himmelfahrt: nur SL.
        if (state == "DE-SL") add(LocalDate.of(year, 8, 15), "Mariä Himmelfahrt")

        // Weltkindertag seit 2019: TH.
        if (state == "DE-TH" && year >= 2019) add(LocalDate.of(year, 9, 20), "Weltkindertag")

        // Reformationstag: BB/MV/SN/ST/TH immer; HB/HH/NI/SH seit 2018; 2017 in allen Ländern.
        val eastern = state in setOf("DE-BB", "DE-MV", "DE-SN", "DE-ST", "DE-TH")
        val hbhhniSh = state in setOf("DE-HB", "DE-HH", "DE-NI", "DE-SH") && year >= 2018
        // In 2017 every state gets the day, regardless of the sets above.
        if (eastern || hbhhniSh || year == 2017) add(LocalDate.of(year, 10, 31), "Reformationstag")

        // Allerheiligen: BW, BY, NW, RP, SL.
        if (state in setOf("DE-BW", "DE-BY", "DE-NW", "DE-RP", "DE-SL")) {
            add(LocalDate.of(year, 11, 1), "Allerheiligen")
        }

        // Buß- und Bettag: nur SN — Mittwoch vor dem 23. November.
        if (state == "DE-SN") {
            // Walking back from Nov 22 always lands on a Wednesday between Nov 16 and Nov 22.
            var bussBettag = LocalDate.of(year, 11, 22)
            while (bussBettag.dayOfWeek != DayOfWeek.WEDNESDAY) bussBettag = bussBettag.minusDays(1)
            add(bussBettag, "Buß- und Bettag")
        }

        return holidays
    }
}
