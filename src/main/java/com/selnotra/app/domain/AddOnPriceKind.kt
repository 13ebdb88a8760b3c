/*
 * Maps each price kind to one string field of AddOnOption, which value reads and set writes
 * through copy. The companion lists the kinds to offer and the kinds already filled, and switch
 * moves one filled value to another kind.
 */
package com.selnotra.app.domain

/** Art der Preiskomponenten einer Zusatzleistung. REPLACE ersetzt einen
 *  Grundpreis; alle anderen addieren sich zu mehreren Komponenten. */
enum class AddOnPriceKind(val label: String, val percent: Boolean) {
    REPLACE("Ersatzpreis je Einheit", false),
    ADD_PER_UNIT("Aufpreis je Einheit", false),
    ADD_PER_PIECE("Aufpreis je Stück", false),
    PERCENT("Zuschlag %", true),
    PER_ORDER("Zuschlag je Auftrag", false);

    fun value(o: AddOnOption): String = when (this) {
        REPLACE -> o.unitPriceCents
        ADD_PER_UNIT -> o.addPerUnitCents
        ADD_PER_PIECE -> o.perPieceCents
        PERCENT -> o.surchargePercent
        PER_ORDER -> o.flatSurchargeCents
    }

    fun set(o: AddOnOption, v: String): AddOnOption = when (this) {
        REPLACE -> o.copy(unitPriceCents = v)
        ADD_PER_UNIT -> o.copy(addPerUnitCents = v)
        ADD_PER_PIECE -> o.copy(perPieceCents = v)
        PERCENT -> o.copy(surchargePercent = v)
        PER_ORDER -> o.copy(flatSurchargeCents = v)
    }

    companion object {
        /**
         * With multiple true, REPLACE is dropped, leaving four kinds.
         */
        fun offered(multiple: Boolean): List<AddOnPriceKind> =
            if (multiple) entries.filterNot { it == REPLACE } else entries.toList()

        fun used(o: AddOnOption): List<AddOnPriceKind> =
            AddOnPriceKind.entries.filter { it.value(o).isNotBlank() }

        /**
         * Null when two or more fields are filled; with none filled it falls back to ADD_PER_UNIT.
         */
        fun single(o: AddOnOption): AddOnPriceKind? =
            used(o).let { if (it.size > 1) null else it.firstOrNull() ?: ADD_PER_UNIT }

        /**
         * Clears the source field, then fills the target. The value carries over only when both
         * kinds have the same percent flag, so moving from REPLACE to PERCENT leaves both fields
         * empty.
         */
        fun switch(o: AddOnOption, to: AddOnPriceKind): AddOnOption {
            val from = single(o) ?: return o
            if (from == to) return o
            val value = from.value(o)
            return to.set(
                from.set(o, ""),
                if (from.percent == to.percent) value else "",
            )
        }
    }
}
