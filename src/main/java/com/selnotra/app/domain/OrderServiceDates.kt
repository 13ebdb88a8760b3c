package com.selnotra.app.domain

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/**
 * Leistungsdatum der Bestellungen.
 *
 * Ein bereits gesetztes Datum bleibt erhalten; beim Wechsel auf versendet
 * wird der aktuelle Tag eingetragen.
 */
object OrderServiceDates {

    fun stampShipped(
        previous: List<LocalOrder>,
        next: List<LocalOrder>,
        today: LocalDate = LocalDate.now()
    ): List<LocalOrder> {
        // If previous holds an id twice, the last entry wins; orders missing from previous get old
        // = null and are never stamped.
        val before = previous.associateBy { it.id }
        return next.map { order ->
            val old = before[order.id]
            // Branch order matters: a date carried over from before wins over today's, even on the
            // switch to shipped.
            when {
                // Bereits gesetzt — nie überschreiben.
                order.serviceDate.isNotBlank() -> order

                // Vom vorherigen Stand übernehmen, wenn der neue Stand den
                // Leistungstag nicht mehr mitschickt.
                old != null && old.serviceDate.isNotBlank() ->
                    order.copy(serviceDate = old.serviceDate)

                // Gerade auf versendet gewechselt: heutiges Datum eintragen.
                order.status == OrderStatus.SHIPPED &&
                    old != null && old.status != OrderStatus.SHIPPED ->
                    order.copy(serviceDate = today.toString())

                else -> order
            }
        }
    }

    /**
     * STRICT with uuuu rejects impossible dates such as 31.02.2024 instead of adjusting them.
     */
    private val display: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT)

    /** Parst beide Schreibweisen (dd.MM.uuuu und ISO) und liefert ISO oder null. */
    fun parse(input: String): String? {
        val text = input.trim()
        if (text.isEmpty()) return null
        // The German form is tried first, then ISO; "05.03.2024" yields "2024-03-05".
        val date = runCatching { LocalDate.parse(text, display) }.getOrNull()
            ?: runCatching { LocalDate.parse(text) }.getOrNull()
        return date?.toString()
    }

    /**
     * Blank or unparseable input is shown as an empty string, not an error.
     */
    fun display(iso: String): String =
        runCatching { LocalDate.parse(iso.trim()).format(display) }.getOrDefault("")
}
