/*
 * Computes delivery dates for orders with add-ons by counting working days from today on a
 * WorkCalendar through DeliveryDatePlanner. With customer-supplied parts it counts only add-on and
 * handover days and flags afterPartsArrive. Otherwise it adds the tier's days to those counts. A
 * requested date must pass DeliveryDatePlanner.evaluate and leave enough working days; if it
 * leaves too few, the result carries the earliest reachable date and a message. A missing add-on
 * duration gives a valid result with no date and a note that the technical review confirms it.
 */
package com.selnotra.app.domain

import java.time.LocalDate

object AddOnSchedule {
    /**
     * baseDate holds the date from the tier's days plus handover days, and date holds the final
     * date; an empty string means neither is set.
     */
    data class Result(
        val valid: Boolean,
        val baseDate: String,
        val date: String,
        val extraWorkingDays: Int?,
        val tier: DeliveryTier,
        val message: String,
        val afterPartsArrive: Boolean = false,
    )

    fun plan(
        tier: DeliveryTier,
        requestedDate: String,
        extraWorkingDays: Int?,
        customerParts: Boolean,
        today: LocalDate = LocalDate.now(),
        calendar: WorkCalendar = DeliveryDatePlanner.calendar,
        fixedDate: Boolean = false,
        handoverDays: Int = 0,
    ): Result {
        // With customer-supplied parts the schedule counts only the add-on working days, not the tier's days.
        if (customerParts) {
            if (extraWorkingDays == null) {
                return Result(true, "", "", null, tier, "Bearbeitungszeit ist nicht hinterlegt; der Termin wird bei der technischen Prüfung bestätigt.", true)
            }
            // Zero extra and zero handover days still count as one working day.
            val required = (extraWorkingDays + handoverDays).coerceAtLeast(1)
            val earliest = DeliveryDatePlanner.format(DeliveryDatePlanner.afterWorkingDays(required, today, calendar))
            // The value stays null when no date was requested, so the checks below only run for a
            // real request.
            val requestedEvaluation = requestedDate.takeIf { it.isNotBlank() }?.let { DeliveryDatePlanner.evaluate(it, today, calendar) }
            if (requestedEvaluation?.valid == false) return Result(false, "", earliest, extraWorkingDays, tier, requestedEvaluation.message, true)
            // A fixed-date request skips the reach check and keeps the customer's date.
            if (requestedEvaluation != null && requestedEvaluation.workingDays < required && !fixedDate) {
                return Result(false, "", earliest, extraWorkingDays, tier, unreachableMessage(earliest), true)
            }
            // A date that was requested and passed the checks is returned as given; otherwise the
            // earliest date is used.
            return Result(true, "", requestedEvaluation?.let { requestedDate } ?: earliest, extraWorkingDays, tier, "Arbeitstage ab Eingang Ihrer Teile: $extraWorkingDays", true)
        }
        val defaultDays = DeliveryDatePlanner.tierDays(tier)
        val baseDate = DeliveryDatePlanner.format(DeliveryDatePlanner.afterWorkingDays(defaultDays + handoverDays, today, calendar))
        // No own date requested (blank, or just the tier's default date without a fixed-date request).
        if (requestedDate.isBlank() || (!fixedDate && requestedDate.trim() == DeliveryDatePlanner.dateFor(tier, today, calendar))) {
            if (extraWorkingDays == null) return Result(true, baseDate, "", null, tier, "Bearbeitungszeit ist nicht hinterlegt; der Termin wird bei der technischen Prüfung bestätigt.")
            // For example, 3 tier days, 2 add-on days and 1 handover day count 6 working days from
            // today.
            val addedDate = DeliveryDatePlanner.format(DeliveryDatePlanner.afterWorkingDays(defaultDays + extraWorkingDays + handoverDays, today, calendar))
            return Result(true, baseDate, addedDate, extraWorkingDays, tier, if (extraWorkingDays > 0) "Arbeitstage für Zusatzbearbeitungen: +$extraWorkingDays" else "")
        }
        /**
         * Unlike the parts path, an invalid request here returns no earliest date.
         */
        val requestedEvaluation = DeliveryDatePlanner.evaluate(requestedDate, today, calendar)
        if (!requestedEvaluation.valid) return Result(false, "", "", extraWorkingDays, tier, requestedEvaluation.message)
        if (extraWorkingDays == null) return Result(true, requestedDate, "", null, tier, "Bearbeitungszeit ist nicht hinterlegt; der Termin wird bei der technischen Prüfung bestätigt.")
        val earliest = DeliveryDatePlanner.format(DeliveryDatePlanner.afterWorkingDays(defaultDays + extraWorkingDays + handoverDays, today, calendar))
        /**
         * The requested date must leave at least the tier's, the add-ons' and the handover days
         * together.
         */
        val enoughTime = requestedEvaluation.workingDays >= defaultDays + extraWorkingDays + handoverDays
        /**
         * When time runs short, valid equals fixedDate, so a fixed-date request stays valid while
         * date shows the earliest reachable day.
         */
        return if (enoughTime) Result(true, requestedDate, requestedDate, extraWorkingDays, tier, if (extraWorkingDays > 0) "Arbeitstage für Zusatzbearbeitungen: +$extraWorkingDays" else "")
        else Result(fixedDate, requestedDate, earliest, extraWorkingDays, tier, unreachableMessage(earliest))
    }

    /**
     * The {0} placeholder is replaced with the earliest date string.
     */
    private fun unreachableMessage(earliest: String): String = "Ihr gewünschter Termin ist nach der aktuellen Berechnung nicht erreichbar. Der früheste voraussichtliche Termin ist der {0}.".replace("{0}", earliest)
}
