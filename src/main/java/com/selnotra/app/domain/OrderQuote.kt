package com.selnotra.app.domain

/**
 * Summiert einen Auftrag. Die Logistik-Pauschale steht pro Position je
 * einmal auf dem Angebot, im Auftrag zählt sie nur ein einziges Mal: Ab der
 * zweiten Position wird sie herausgerechnet. Ebenso zahlen Positionen mit
 * gleichem Werkstoff und gleicher Dicke das Laser-Rüsten nur einmal. Nur
 * Positionen mit Preis gehen in den Betrag, die MwSt. gilt für den Auftrag
 * insgesamt.
 */
object OrderQuote {

    /** Werkstoff plus Dicke, Grundlage für die Rüst-Ersparnis. */
    fun groupKey(draft: QuoteDraft): String {
        val material = MaterialLibrary.knownName(draft.material)
        // "1,5" and "1.50" both give "1.5". An unreadable thickness gives an empty part, so those
        // drafts group by material alone.
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull()?.toString().orEmpty()
        return "$material|$thickness"
    }

    fun total(positions: List<OrderPosition>, vatPercent: String): OrderTotal {
        val priced = positions.filter { it.priced && it.fixed != null && it.draft != null }
        val positionsNetCents = priced.sumOf { it.result!!.netCents }
        var saved = 0.0
        if (priced.size > 1) {
            // Logistik je Position mal Mengenfaktor; nur die höchste
            // Pauschale bleibt stehen, alle übrigen werden erspart.
            val logistics = priced.map { it.fixed!!.logisticsCents * it.fixed.multiplier }
            // Example: logistics of 300, 500 and 200 cents saves 1000 − 500 = 500 cents.
            saved += logistics.sum() - logistics.max()
        }
        for ((_, group) in priced.groupBy { groupKey(it.draft!!) }) {
            val shared = group.map { it.fixed!!.sharedPerRunCents * it.fixed.multiplier }
            if (shared.size > 1) saved += shared.sum() - shared.max()
        }
        // Rounded to whole cents and clamped to 0..positionsNetCents, so the order net never drops
        // below zero.
        val savedCents = Math.rint(saved).toLong().coerceIn(0L, positionsNetCents)
        val netCents = positionsNetCents - savedCents
        // A comma decimal is accepted. An unreadable rate, or one outside 0..100, yields zero VAT.
        val rate = vatPercent.replace(',', '.').toDoubleOrNull()?.takeIf { it in 0.0..100.0 }
        val vatCents = rate?.let { Math.rint(netCents * it / 100.0).toLong() } ?: 0L
        val openPositions = positions.count { !it.priced }
        // An empty order counts as binding.
        val binding = openPositions == 0 && priced.all { it.result!!.binding }
        return OrderTotal(
            positionsNetCents = positionsNetCents,
            savedCents = savedCents,
            netCents = netCents,
            vatCents = vatCents,
            grossCents = netCents + vatCents,
            binding = binding,
            openPositions = openPositions
        )
    }
}
