/*
 * Builds two reports for an order from its positions and an already computed OrderTotal: a
 * semicolon-separated CSV and a printable HTML page. Both go through the positions in the given
 * order, one row each. They then add the total rows (positions sum, savings, net, VAT, gross),
 * taken from the OrderTotal as they are without recalculating anything. A position's note is its
 * notes plus the result's reason when that reason is not blank.
 */
package com.selnotra.app.domain

/**
 * Berichte zum Auftrag: CSV mit Semikolon als Trenner und HTML als
 * druckbare Übersicht. Die Nutzerdaten gehen in HTML-Zellen escaped hinein.
 */
object OrderReport {

    /**
     * Replaces & first, so the entities made for < and > are not escaped a second time. Quotes are
     * left unchanged.
     */
    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    fun csv(order: String, positions: List<OrderPosition>, total: OrderTotal): String = buildString {
        append("Position;Bauteil;Datei;Menge;Werkstoff;Dicke;Preis netto;Verbindlich;Hinweis\n")
        for (p in positions) {
            val d = p.draft
            // Nine cells match the nine header columns. A position without a result gets an empty
            // price cell and "nein".
            val cells = listOf(
                p.line.position, p.line.part, p.fileName, p.line.quantity.toString(),
                MaterialLibrary.knownName(d?.material.orEmpty()),
                d?.thicknessMm.orEmpty(),
                p.result?.let { QuoteCalculator.priceLabel(it) }.orEmpty(),
                if (p.result?.binding == true) "ja" else "nein",
                (p.notes + listOfNotNull(p.result?.reason?.takeIf { it.isNotBlank() }))
                    .joinToString(" | ")
            )
            // A semicolon inside a cell becomes a comma, so the column count stays at nine. For
            // example, "A;B" is written as "A,B".
            append(cells.joinToString(";") { it.replace(";", ",") }).append('\n')
        }
        // Eight separators give one row of nine empty cells.
        append(";;;;;;;;").append('\n') // Leerzeile vor den Summenzeilen
        // Each total row puts its label in column one and the amount in column seven (Preis
        // netto), with six separators before the amount and two after it.
        append("Summe Positionen;;;;;;" + QuoteCalculator.euro(total.positionsNetCents) + ";;").append('\n')
        // The savings are shown with a leading hyphen because they are taken off the positions
        // sum.
        append("Einmalige Kosten nur einmal;;;;;;-" + QuoteCalculator.euro(total.savedCents) + ";;").append('\n')
        append("Auftrag netto;;;;;;" + QuoteCalculator.euro(total.netCents) + ";;").append('\n')
        append("MwSt.;;;;;;" + QuoteCalculator.euro(total.vatCents) + ";;").append('\n')
        // The gross row also fills Verbindlich with the order's binding flag and Hinweis with the
        // order name.
        append("Auftrag brutto;;;;;;" + QuoteCalculator.euro(total.grossCents) + ";" +
            (if (total.binding) "ja" else "nein") + ";Auftrag ${order.replace(";", ",")}").append('\n')
    }

    fun html(order: String, positions: List<OrderPosition>, total: OrderTotal): String = buildString {
        append("<!doctype html><html lang=\"de\"><head><meta charset=\"utf-8\">")
        append("<title>Auftrag ${esc(order)}</title>")
        append("<style>body{font-family:-apple-system,Segoe UI,sans-serif;margin:32px;color:#1a1f27}")
        append("table{border-collapse:collapse;width:100%;font-size:13px}")
        append("th,td{border-bottom:1px solid #e3e6ea;padding:6px 8px;text-align:left;vertical-align:top}")
        append("th{background:#f4f7fa}td.n{text-align:right;white-space:nowrap}")
        append(".open{color:#b45309}.sum td{font-weight:600}.muted{color:#6b7280}</style></head><body>")
        append("<h1>Auftrag ${esc(order)}</h1>")
        append("<p class=\"muted\">${positions.size} Positionen · ${positions.count { it.priced }} mit Preis · " +
            "${total.openPositions} offen · SelnoTra</p>")
        append("<table><tr><th>Pos</th><th>Bauteil</th><th>Menge</th><th>Werkstoff / Dicke</th>")
        append("<th>Preis netto</th><th>Hinweis</th></tr>")
        for (p in positions) {
            val d = p.draft
            // Non-binding prices get " (unverb.)" added. Positions with no result show an en dash
            // instead.
            val price = p.result?.let {
                QuoteCalculator.priceLabel(it) + if (it.binding) "" else " (unverb.)"
            } ?: "–"
            val note = (p.notes + listOfNotNull(p.result?.reason?.takeIf { it.isNotBlank() }))
                .joinToString(" · ")
            // Positions without a price are styled amber through the open class.
            val cls = if (p.priced) "" else " class=\"open\""
            // The file name is shown, or the line's part when the file name is blank.
            append("<tr$cls><td>${esc(p.line.position)}</td><td>${esc(p.fileName.ifBlank { p.line.part })}</td>")
            append("<td class=\"n\">${p.line.quantity}</td>")
            // Material and thickness come from the draft and fall back to the order line when the
            // draft is null or the value is blank.
            append("<td>${esc(MaterialLibrary.knownName(d?.material.orEmpty()).ifBlank { p.line.material })} / " +
                "${esc(d?.thicknessMm?.ifBlank { p.line.thicknessMm } ?: p.line.thicknessMm)}</td>")
            append("<td class=\"n\">${esc(price)}</td><td>${esc(note)}</td></tr>")
        }
        // The label spans the first four columns, so the amount lands under Preis netto.
        append("<tr class=\"sum\"><td colspan=\"4\">Summe der Positionen</td><td class=\"n\">" +
            QuoteCalculator.euro(total.positionsNetCents) + "</td><td></td></tr>")
        // Uses the U+2212 minus sign, where the CSV uses a hyphen.
        append("<tr><td colspan=\"4\">Logistik einmal je Auftrag, Laser-Rüsten einmal je Werkstoff und Dicke</td>" +
            "<td class=\"n\">−" + QuoteCalculator.euro(total.savedCents) + "</td><td></td></tr>")
        append("<tr class=\"sum\"><td colspan=\"4\">Auftrag netto</td><td class=\"n\">" +
            QuoteCalculator.euro(total.netCents) + "</td><td></td></tr>")
        append("<tr><td colspan=\"4\">MwSt.</td><td class=\"n\">" +
            QuoteCalculator.euro(total.vatCents) + "</td><td></td></tr>")
        append("<tr class=\"sum\"><td colspan=\"4\">Auftrag brutto</td><td class=\"n\">" +
            QuoteCalculator.euro(total.grossCents) + "</td><td>" +
            (if (total.binding) "verbindlich" else "unverbindlich — offene oder geschätzte Positionen prüfen") +
            "</td></tr>")
        append("</table></body></html>")
    }
}
