package com.selnotra.app.domain

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/** Validates requested delivery dates and maps the implied lead time into internal calculation tiers. */
object DeliveryDatePlanner {
    /**
     * STRICT resolving needs the proleptic year "uuuu". With it, impossible dates such as
     * 31.02.2026 fail to parse instead of being adjusted.
     */
    private val formatter = DateTimeFormatter.ofPattern("dd.MM.uuuu")
        .withResolverStyle(ResolverStyle.STRICT)

    /** Working calendar used when none is passed; the default one until [configure] is called. */
    @Volatile
    var calendar: WorkCalendar = WorkCalendar()

    /** Switches to the company's working calendar. */
    fun configure(company: CompanyProfile) {
        // Replaces the whole calendar. The volatile field makes the new one visible to calls on
        // other threads.
        calendar = WorkCalendar.of(company)
    }

    /** Whether [value] names [today]; unparsable input counts as not today. */
    fun isToday(value: String, today: LocalDate = LocalDate.now()): Boolean =
        runCatching { LocalDate.parse(value.trim(), formatter) == today }.getOrDefault(false)

    fun evaluate(
        value: String,
        today: LocalDate = LocalDate.now(),
        calendar: WorkCalendar = this.calendar,
    ): DeliveryDateResult {
        if (value.isBlank()) {
            return DeliveryDateResult(
                valid = false,
                message = "Bitte einen Wunschtermin im Format TT.MM.JJJJ eingeben.",
            )
        }
        val date = runCatching { LocalDate.parse(value.trim(), formatter) }.getOrNull()
            ?: return DeliveryDateResult(
                valid = false,
                message = "Das Datum ist ungültig. Beispiel: 24.09.2026",
            )
        // Today itself is rejected, so a valid date is at least one day ahead.
        if (!date.isAfter(today)) {
            return DeliveryDateResult(
                valid = false,
                message = "Der Wunschtermin muss nach dem heutigen Tag liegen.",
            )
        }
        // The weekend and any configured public holiday are both non-working days.
        if (date.dayOfWeek in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)) {
            return DeliveryDateResult(false, message = "Bitte einen Werktag von Montag bis Freitag wählen.")
        }
        calendar.holidayName(date)?.let {
            return DeliveryDateResult(
                false,
                message = "Der Wunschtermin ist kein Arbeitstag ($it). Bitte einen anderen Tag wählen.",
            )
        }

        var workingDays = 0
        var cursor = today
        // Counts the days after today up to and including the date. Example: Friday to the next
        // Tuesday, with no holidays, gives 2.
        while (cursor.isBefore(date)) {
            cursor = cursor.plusDays(1)
            if (calendar.isWorkingDay(cursor)) workingDays++
        }
        val tier = tierFor(workingDays)
        return DeliveryDateResult(
            valid = true,
            workingDays = workingDays,
            tier = tier,
            message = "$workingDays Arbeitstage · ${tier.title}",
        )
    }

    /**
     * 3 is EXPRESS, 4 to 6 is FAST, and 7 or more is STANDARD.
     */
    fun tierFor(workingDays: Int): DeliveryTier = when {
        workingDays <= 3 -> DeliveryTier.EXPRESS
        workingDays <= 6 -> DeliveryTier.FAST
        else -> DeliveryTier.STANDARD
    }

    /** The number of working days used to date a directly chosen tier. */
    fun tierDays(tier: DeliveryTier): Int = when (tier) {
        // Each value is its tier's upper bound in tierFor, so tierFor(tierDays(t)) returns t.
        DeliveryTier.EXPRESS -> 3
        DeliveryTier.FAST -> 6
        DeliveryTier.STANDARD -> 10
    }

    fun dateFor(tier: DeliveryTier, today: LocalDate = LocalDate.now(), calendar: WorkCalendar = this.calendar): String =
        format(afterWorkingDays(tierDays(tier), today, calendar))

    /** The date that lies [days] working days after [today], counting only working days. */
    fun afterWorkingDays(days: Int, today: LocalDate = LocalDate.now(), calendar: WorkCalendar = this.calendar): LocalDate {
        var cursor = today
        // Zero or negative counts as one, so the result is always a working day after today.
        // Example: Friday plus 3 gives Wednesday.
        var remaining = days.coerceAtLeast(1)
        while (remaining > 0) {
            cursor = cursor.plusDays(1)
            if (calendar.isWorkingDay(cursor)) remaining--
        }
        return cursor
    }

    fun format(date: LocalDate): String = date.format(formatter)
}
