/*
 * Builds a compact JSON text for a list of add-on services and derives a SHA-256 hex fingerprint
 * from its UTF-8 bytes. Each service and nested object gathers key/writer pairs in a Fields list.
 * Nothing is written until obj sorts those pairs by key and runs each writer, so the order of
 * field calls never affects the output. Array elements keep their list order; only object keys are
 * sorted. Several keys are left out when they hold a default, empty or null value, which keeps
 * those cases from changing the text or the hash.
 */
package com.selnotra.app.domain

import java.security.MessageDigest

/**
 * One canonical, byte-stable serialisation of add-ons; `fingerprint` is the SHA-256 of it.
 *
 * Sve vrijednosti su stringovi (novčani iznosi, sati, postoci), bez Float/Double. Polja se
 * emitiraju LEKSIKOGRAFSKI po ključu, neovisno o redoslijedu deklaracije.
 *
 * `multiple`/`customerHidden`/`archived` se emitiraju samo kada nisu default-false.
 */
object AddOnCanonical {

    /**
     * Services are written in list order without sorting, so reordering the list changes both the
     * text and the fingerprint. An empty list gives "[]".
     */
    fun servicesJson(services: List<AddOnService>): String {
        val sb = StringBuilder()
        sb.append('[')
        services.forEachIndexed { i, s ->
            if (i > 0) sb.append(',')
            service(sb, s)
        }
        sb.append(']')
        return sb.toString()
    }

    fun fingerprint(services: List<AddOnService>): String {
        // A new MessageDigest is obtained on every call, so no digest state is shared between
        // calls.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(servicesJson(services).toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters. The
        // formatter treats a negative Byte as unsigned, so -1 becomes "ff".
        return digest.joinToString("") { "%02x".format(it) }
    }

    // ---- polja (leksikografski sortirana pri emitiranju) --------------------------------

    private class Fields : ArrayList<Pair<String, (StringBuilder) -> Unit>>() {
        /**
         * Only stores the writer lambda; it runs later, inside obj, after sorting.
         */
        fun field(key: String, value: (StringBuilder) -> Unit) { add(key to value) }
    }

    /**
     * The block must run to completion first, so every key is known before obj sorts and writes
     * them.
     */
    private fun fields(sb: StringBuilder, block: Fields.() -> Unit) {
        val fs = Fields().apply(block)
        obj(sb, fs)
    }

    private fun obj(sb: StringBuilder, fields: List<Pair<String, (StringBuilder) -> Unit>>) {
        sb.append('{')
        // sortedBy compares Strings by UTF-16 code units, so "fromAmount" comes before "id" and
        // "kind" before "name". The sort is stable, so two equal keys would both be written in the
        // order they were added.
        fields.sortedBy { it.first }.forEachIndexed { i, (key, value) ->
            if (i > 0) sb.append(',')
            // Keys go through str as well, so a key would be escaped exactly like a value.
            str(sb, key); sb.append(':'); value(sb)
        }
        sb.append('}')
    }

    // ---- primitivi ----------------------------------------------------------------------

    internal fun str(sb: StringBuilder, value: String) {
        sb.append('"')
        for (c in value) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\u000C' -> sb.append("\\f")
                '\b' -> sb.append("\\b")
                else -> if (c.code < 0x20) sb.append("\\u%04x".format(c.code)) else sb.append(c)
            }
        }
        sb.append('"')
    }

    /**
     * Written as bare JSON literals, unlike the money and measure values, which are all quoted
     * strings.
     */
    private fun bool(sb: StringBuilder, value: Boolean) { sb.append(if (value) "true" else "false") }

    private fun strings(sb: StringBuilder, values: List<String>) {
        sb.append('[')
        values.forEachIndexed { i, v -> if (i > 0) sb.append(','); str(sb, v) }
        sb.append(']')
    }

    /** Opcionalna polja (`fastDays` …): emitiraju se samo kada su ne-prazna. */
    private fun Fields.optional(key: String, value: String) {
        // An empty string and an absent key give the same output, so the two cannot be told apart
        // in the text or the hash.
        if (value.isNotEmpty()) field(key) { str(it, value) }
    }

    // ---- struktura ----------------------------------------------------------------------

    private fun service(sb: StringBuilder, s: AddOnService) = fields(sb) {
        // The declaration order below is irrelevant to the output; obj emits these keys
        // alphabetically.
        field("id") { str(it, s.id) }
        field("kind") { str(it, s.kind.name) }
        field("name") { str(it, s.name) }
        field("enabled") { bool(it, s.enabled) }
        field("description") { str(it, s.description) }
        field("unit") { str(it, s.unit.name) }
        field("unitPriceCents") { str(it, s.unitPriceCents) }
        field("hourlyRateCents") { str(it, s.hourlyRateCents) }
        field("minutesPerPiece") { str(it, s.minutesPerPiece) }
        field("setupCents") { str(it, s.setupCents) }
        field("minimumCents") { str(it, s.minimumCents) }
        field("tiers") {
            it.append('[')
            s.tiers.forEachIndexed { i, t ->
                if (i > 0) it.append(',')
                // obj is called directly with a fixed list, so these keys are sorted too and
                // "discountPercent" is written before "fromAmount".
                obj(it, listOf(
                    "fromAmount" to { x: StringBuilder -> str(x, t.fromAmount) },
                    "discountPercent" to { x: StringBuilder -> str(x, t.discountPercent) },
                ))
            }
            it.append(']')
        }
        field("surcharges") {
            it.append('[')
            s.surcharges.forEachIndexed { i, x ->
                if (i > 0) it.append(',')
                fields(it) {
                    field("label") { c -> str(c, x.label) }
                    field("perOrderCents") { c -> str(c, x.perOrderCents) }
                    field("perUnitCents") { c -> str(c, x.perUnitCents) }
                    field("percent") { c -> str(c, x.percent) }
                    optional("perPieceCents", x.perPieceCents)
                }
            }
            it.append(']')
        }
        field("optionGroups") {
            it.append('[')
            s.optionGroups.forEachIndexed { i, grp ->
                if (i > 0) it.append(',')
                fields(it) {
                    field("id") { c -> str(c, grp.id) }
                    field("label") { c -> str(c, grp.label) }
                    field("required") { c -> bool(c, grp.required) }
                    // `multiple=false` (default) → ključ se ne emitira.
                    if (grp.multiple) field("multiple") { c -> bool(c, true) }
                    field("options") { c ->
                        c.append('[')
                        grp.options.forEachIndexed { j, o ->
                            if (j > 0) c.append(',')
                            fields(c) {
                                field("id") { d -> str(d, o.id) }
                                field("label") { d -> str(d, o.label) }
                                field("enabled") { d -> bool(d, o.enabled) }
                                field("unitPriceCents") { d -> str(d, o.unitPriceCents) }
                                field("surchargePercent") { d -> str(d, o.surchargePercent) }
                                field("flatSurchargeCents") { d -> str(d, o.flatSurchargeCents) }
                                field("priceGroup") { d -> str(d, o.priceGroup) }
                                optional("addPerUnitCents", o.addPerUnitCents)
                                optional("perPieceCents", o.perPieceCents)
                                // Prazan `excludes` se ne emitira.
                                if (o.excludes.isNotEmpty()) field("excludes") { d -> strings(d, o.excludes) }
                                optional("colorName", o.colorName)
                                optional("minimumCents", o.minimumCents)
                                // Skrivenost i arhiviranost se emitiraju samo kada su postavljene.
                                if (!o.customerVisible) field("customerHidden") { d -> bool(d, true) }
                                if (o.archived) field("archived") { d -> bool(d, true) }
                            }
                        }
                        c.append(']')
                    }
                }
            }
            it.append(']')
        }
        // Always emitted, so an empty list appears as "[]", unlike excludes and materialPrices.
        field("materialGroups") { strings(it, s.materialGroups) }
        field("minThicknessMm") { str(it, s.minThicknessMm) }
        field("maxThicknessMm") { str(it, s.maxThicknessMm) }
        field("minPieces") { str(it, s.minPieces) }
        field("maxPieces") { str(it, s.maxPieces) }
        field("maxLengthMm") { str(it, s.maxLengthMm) }
        field("maxWidthMm") { str(it, s.maxWidthMm) }
        field("maxHeightMm") { str(it, s.maxHeightMm) }
        field("processingDays") { str(it, s.processingDays) }
        field("waitingDays") { str(it, s.waitingDays) }
        field("requiresDrawing") { bool(it, s.requiresDrawing) }
        field("requiresDetails") { bool(it, s.requiresDetails) }
        field("acceptsCustomerParts") { bool(it, s.acceptsCustomerParts) }
        // `pricingModel` se izostavlja kada je 1, `materialPrices` kada je prazan.
        if (s.pricingModel != 1) field("pricingModel") { it.append(s.pricingModel.toString()) }
        if (s.materialPrices.isNotEmpty()) field("materialPrices") {
            it.append('[')
            s.materialPrices.forEachIndexed { i, m ->
                if (i > 0) it.append(',')
                obj(it, listOf(
                    "group" to { x: StringBuilder -> str(x, m.group) },
                    "unitPriceCents" to { x: StringBuilder -> str(x, m.unitPriceCents) },
                ))
            }
            it.append(']')
        }
        optional("fastDays", s.fastDays)
        optional("fastSurchargePercent", s.fastSurchargePercent)
        optional("expressDays", s.expressDays)
        optional("expressSurchargePercent", s.expressSurchargePercent)
        // `null` izostavlja ključ `dependsOn`.
        s.dependsOn?.let { field("dependsOn") { b -> strings(b, it) } }
    }
}
