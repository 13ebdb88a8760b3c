package com.selnotra.app.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Beträge eines Angebots, in Cent.
 */
object OrderAmounts {

    /** Einheit eines jeden Teils: Stück. */
    const val UNIT_PIECE = "Stk"

    /** Höchste zulässige Menge je Position. */
    const val MAX_QUANTITY = 100_000

    /** MwSt.-Satz in Basispunkten. */
    fun basisPoints(vatPercent: Double): Int = Math.round(vatPercent * 100).toInt()

    /**
     * Einzelpreis aus dem Zeilenbetrag, kaufmännisch auf ganze Cent gerundet (Betrag ohne Vorzeichen).
     */
    fun unitCents(lineCents: Long, quantity: Int): Long {
        // Widening to Long before abs keeps Int.MIN_VALUE from staying negative.
        val count = kotlin.math.abs(quantity.toLong())
        // A zero quantity yields 0 instead of dividing by zero.
        if (count == 0L) return 0L
        // Rounds half up to whole cents without floating point, e.g. 1000 cents over 3 pieces
        // gives (2000+3)/6 = 333, and 5 cents over 2 pieces gives (10+2)/4 = 3.
        return (kotlin.math.abs(lineCents) * 2 + count) / (count * 2)
    }

    /**
     * Beträge eines Auftrags - alle Bauteile.
     *
     * Mehrere Positionen werden direkt genommen, sonst die Einzelposition aus dem Auftrag.
     */
    fun of(order: LocalOrder, vatPercent: Double): Amounts? {
        // A list with one entry or none is replaced by a position built from the order's own
        // fields, so a single list entry is never used.
        val positions = order.positions.takeIf { it.size > 1 } ?: listOf(single(order))
        return of(positions, vatPercent)
    }

    /**
     * Beträge aus den Positionen.
     */
    fun of(positions: List<FilePosition>, vatPercent: Double): Amounts? {
        // Lines are paired with positions by index in the zip below, so both lists must keep the
        // same order. A null from the line calculation yields no amounts.
        val lines = OrderPositions.lines(positions, vatPercent) ?: return null
        // Mengen außerhalb des zulässigen Bereichs ergeben keinen Betrag.
        if (positions.any { it.quantity !in 1..MAX_QUANTITY }) return null
        return Amounts(
            positions.zip(lines) { p, l ->
                AmountLine(
                    description = l.description,
                    fileName = p.fileName, fileSha256 = p.fileSha256, material = p.material,
                    thicknessMm = p.thicknessMm, operations = p.operations,
                    quantity = p.quantity, netCents = l.netCents, vatCents = l.vatCents,
                )
            },
            basisPoints(vatPercent),
        )
    }

    /** Eine Position aus den Einzelfeldern des Auftrags. */
    fun single(order: LocalOrder): FilePosition =
        FilePosition(
            order.fileName.ifBlank { "Bauteil" }, order.approvedFileSha256,
            order.localFilePath, order.material, order.thicknessMm,
            quantity = order.quantity.trim().toIntOrNull() ?: 1,
            lineGrossCents = order.grossCents.takeIf { it > 0 },
        )

    /** Aus einem feststehenden Nettobetrag. */
    fun fromNet(position: FilePosition, netCents: Long, vatPercent: Double, index: Int = 0): Amounts = Amounts(
        listOf(AmountLine(
            description = OrderPositions.describe(index, position),
            fileName = position.fileName, fileSha256 = position.fileSha256,
            material = position.material, thicknessMm = position.thicknessMm,
            operations = position.operations,
            quantity = position.quantity.coerceAtLeast(1),
            netCents = netCents, vatCents = OrderPositions.lineVat(netCents, basisPoints(vatPercent)),
        )),
        basisPoints(vatPercent),
    )

    /**
     * Eine Zeile zur Anzeige.
     * Menge, Einheit und Einzelpreis stehen dran, nicht nur der Zeilenbetrag.
     *
     * [t] uebersetzt die festen Brocken - und NUR die.
     */
    fun lineText(
        line: AmountLine, vatPercent: Double,
        money: (Long) -> String, t: (String) -> String = { it },
    ) = "${t("Menge")} ${line.quantity} ${t(line.unit)} · ${t("Einzelpreis netto")} ${unitText(line, money, t)} · " +
        "${t("Netto")} ${money(line.netCents)} · " +
        t("MwSt. {0} %").replace("{0}", VatLookup.formatPercent(vatPercent)) +
            " ${money(line.vatCents)} · ${t("Brutto")} ${money(line.grossCents)}"

    /**
     * Einzelpreis. Was nicht ohne Rest teilt, ist als gerundet markiert.
     */
    fun unitText(line: AmountLine, money: (Long) -> String, t: (String) -> String = { it }): String =
        money(line.unitNetCents) + if (line.unitExact) "" else " (${t("gerundet")})"

    /**
     * Gross and unit price are not written. Only net and VAT are stored.
     */
    fun toJson(line: AmountLine): JSONObject = JSONObject().apply {
        put("description", line.description)
        // Herkunft mit, soweit bekannt.
        if (line.fileName.isNotBlank()) put("fileName", line.fileName)
        if (line.fileSha256.isNotBlank()) put("fileSha256", line.fileSha256)
        if (line.material.isNotBlank()) put("material", line.material)
        if (line.thicknessMm.isNotBlank()) put("thicknessMm", line.thicknessMm)
        if (line.operations.isNotEmpty()) put("operations", JSONArray(line.operations))
        put("quantity", line.quantity)
        put("unit", line.unit)
        put("netCents", line.netCents)
        put("vatCents", line.vatCents)
    }

    fun lineFromJson(o: JSONObject): AmountLine? {
        // Without quantity or net cents the line is dropped. Other missing fields become empty or
        // 0, and a blank unit becomes pieces.
        if (!o.has("quantity") || !o.has("netCents")) return null
        return AmountLine(
            description = o.optString("description"),
            fileName = o.optString("fileName"),
            fileSha256 = o.optString("fileSha256"),
            material = o.optString("material"),
            thicknessMm = o.optString("thicknessMm"),
            operations = o.optJSONArray("operations")?.let { a ->
                (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
            } ?: emptyList(),
            quantity = o.optInt("quantity"),
            unit = o.optString("unit").ifBlank { UNIT_PIECE },
            netCents = o.optLong("netCents"),
            vatCents = o.optLong("vatCents"),
        )
    }
}
