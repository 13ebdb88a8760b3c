package com.selnotra.app.domain

/**
 * Ordnen/Löschen von Aufträgen: Abgeschlossenes wird archiviert statt gelöscht. Ein
 * **gelieferter** oder bereits **berechneter** Auftrag ist geschützt — Löschen wird
 * ausgeschlossen.
 *
 * Reine Kette: jede Operation liefert den aktualisierten Auftrag bzw. die aktualisierte
 * Liste.
 */
object OrderArchive {

    /** Eintrag, der beim Archivieren in den Statuslog geschrieben wird. */
    const val ARCHIVED = "Archiviert"

    /** Eintrag, der beim Aus-dem-Archiv-Holen in den Statuslog geschrieben wird. */
    const val RESTORED = "Aus dem Archiv geholt"

    /** Begründung, die bei ausgeschlossenem Löschen gemeldet wird. */
    const val NOT_DELETABLE =
        "Gelieferte oder berechnete Aufträge werden nicht gelöscht, sondern archiviert."

    /** Archiviert = ausgelagert in der Ansicht, aber nie gelöscht (wiederaufnehmbar). */
    fun isArchived(order: LocalOrder): Boolean = order.archivedAtEpochMs > 0L

    /** Geschützt = gelöscht werden darf dieser Auftrag nicht (nur archiviert). */
    fun isProtected(
        order: LocalOrder,
        invoices: List<InvoiceRecord> = emptyList(),
    ): Boolean {
        if (order.status == OrderStatus.SHIPPED) return true
        if (order.invoiceNumber.isNotBlank()) return true
        // Without an invoices list, only the status and the invoice number protect an order. A
        // record whose orderId matches protects it even when the invoice number is still blank.
        return invoices.any { it.orderId == order.id }
    }

    /** Variante mit den Auftrags-Ids bereits berechneter Aufträge als Set. */
    fun isProtected(order: LocalOrder, invoicedOrderIds: Set<String>): Boolean =
        order.status == OrderStatus.SHIPPED ||
            order.invoiceNumber.isNotBlank() ||
            invoicedOrderIds.contains(order.id)

    /** Ob das Löschen für diesen Auftrag überhaupt zur Wahl stehen darf. */
    fun mayDelete(order: LocalOrder, invoices: List<InvoiceRecord> = emptyList()): Boolean =
        !isProtected(order, invoices)

    /** Markiert den Auftrag als archiviert; bereits archiviert bleibt er unverändert. */
    fun archive(order: LocalOrder, atEpochMs: Long, actor: String): LocalOrder {
        // Archiving twice keeps the first timestamp and adds no second log entry. An atEpochMs of
        // 0 or less would leave the order counted as not archived.
        if (isArchived(order)) return order
        return order.copy(
            archivedAtEpochMs = atEpochMs,
            commerce = order.commerce.copy(
                log = order.commerce.log + StatusLogEntry(
                    atEpochMs,
                    actor,
                    ARCHIVED,
                    "",
                    "",
                ),
            ),
        )
    }

    /** Holt den Auftrag aus dem Archiv zurück in die offene Ansicht (wiederaufnehmbar). */
    fun restore(order: LocalOrder, atEpochMs: Long, actor: String): LocalOrder {
        // Restoring an order that is not archived adds no log entry. Setting 0 is what makes
        // isArchived false again.
        if (!isArchived(order)) return order
        return order.copy(
            archivedAtEpochMs = 0L,
            commerce = order.commerce.copy(
                log = order.commerce.log + StatusLogEntry(
                    atEpochMs,
                    actor,
                    RESTORED,
                    "",
                    "",
                ),
            ),
        )
    }

    /**
     * Entfernt den Auftrag aus der Liste — nur für nicht geschützte Aufträge.
     * Geschützte Aufträge liefern einen Fehler mit [NOT_DELETABLE].
     */
    fun delete(
        orders: List<LocalOrder>,
        order: LocalOrder,
        invoices: List<InvoiceRecord>,
    ): Result<List<LocalOrder>> =
        if (mayDelete(order, invoices)) {
            // Removes every entry with this id, duplicates included. An id that is not in the list
            // still succeeds with the list unchanged.
            Result.success(orders.filter { it.id != order.id })
        } else {
            // Returned, not thrown, so the caller has to check the Result.
            Result.failure(IllegalStateException(NOT_DELETABLE))
        }
}
