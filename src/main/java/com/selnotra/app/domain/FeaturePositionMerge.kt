/*
 * Merges hole and slot lists from a STEP-derived spec with positioned ones from a DXF-derived
 * spec, both written as "|"-separated entries. Each merge parses both strings, keeps only DXF
 * entries that have coordinates and compares sizes within a tolerance. It then either writes the
 * DXF entries in positional form or returns the STEP string unchanged. Output always uses two
 * decimals with a comma.
 */
package com.selnotra.app.domain

import java.util.Locale
import kotlin.math.abs

/**
 * STEP-Bekanntes UND DXF-Gemessenes zusammenfuehren:
 * Positionen kommen aus dem DXF. Vorbedingung: die erkannten Features
 * muessen zu den STEP-Features passen (Anzahl und Groessen). Bei Konflikt
 * wird das STEP-Bekannte behalten.
 */
object FeaturePositionMerge {

    /**
     * @return zusammengefuehrter String im Feld-Format (";"-getrennte Werte,
     *         Eintraege mit "|" getrennt) — die DXF-Loecher, wenn Anzahl und
     *         Durchmesser zum STEP passen; sonst unveraendert `stepSpec`.
     */
    fun mergeHoles(stepSpec: String, dxfSpec: String): String {
        val step = parseHoles(stepSpec)
        val dxf = parseHoles(dxfSpec).filter { it.x != null && it.y != null }
        // With no STEP holes there is nothing to check against, so any positioned DXF holes are
        // taken as they are.
        if (step.isEmpty()) return if (dxf.isEmpty()) stepSpec else formatHoles(dxf)
        if (dxf.isEmpty()) return stepSpec
        val stepDia = step.map { it.primary }
        val dxfDia = dxf.map { it.primary }
        // Example: STEP "4 x Ø 6,5" against four DXF holes of 6,6 passes, since the allowed gap is
        // max(0.25, 0.13) = 0.25, while a fifth DXF hole fails the count check.
        if (!sameSizes(stepDia, dxfDia)) return stepSpec // zweischneidig? lieber STEP-Bekanntes
        return formatHoles(dxf)
    }

    fun mergeSlots(stepSpec: String, dxfSpec: String): String {
        // Only STEP slots without a position take part, so a STEP spec with only positioned slots
        // counts as empty here.
        val step = parseSlots(stepSpec).filter { it.kind == "slot" && it.x == null }
        val dxf = parseSlots(dxfSpec).filter { it.x != null && it.y != null }
        if (step.isEmpty()) return if (dxf.isEmpty()) stepSpec else formatSlots(dxf)
        if (dxf.isEmpty()) return stepSpec
        val used = mutableSetOf<Int>()
        val merged = step.map { s ->
            val idx = dxf.indices.firstOrNull { it !in used && sameSlot(s, dxf[it]) } ?: return stepSpec
            used += idx
            dxf[idx]
        }
        // Ueberzaehlige DXF-Slots uebernehmen (Positionen dazu).
        val extra = dxf.filterIndexed { i, _ -> i !in used }
        return formatSlots(merged + extra)
    }

    fun parseHoles(spec: String): List<ParsedFeature> {
        if (spec.isBlank()) return emptyList()
        val out = mutableListOf<ParsedFeature>()
        spec.split('|').forEach { raw ->
            val t = raw.trim()
            if (t.isEmpty()) return@forEach
            // n x Ø d
            Regex("(\\d+)\\s*[x×]\\s*[Ø⌀]\\s*([0-9]+(?:[.,][0-9]+)?)").find(t)?.let { m ->
                val n = m.groupValues[1].toIntOrNull() ?: return@forEach
                val d = num(m.groupValues[2]) ?: return@forEach
                // The count is clamped to 0..500, so "0 x Ø 5" adds nothing.
                repeat(n.coerceIn(0, 500)) { out += ParsedFeature("hole", null, null, d, 0.0) }
                return@forEach
            }
            val p = t.split(';').map { num(it.trim()) }
            // Entries matching neither form are dropped silently, and fields after the third are
            // ignored.
            if (p.size >= 3 && p[0] != null && p[1] != null && p[2] != null)
                out += ParsedFeature("hole", p[0], p[1], p[2]!!, 0.0)
        }
        return out
    }

    fun parseSlots(spec: String): List<ParsedFeature> {
        if (spec.isBlank()) return emptyList()
        val out = mutableListOf<ParsedFeature>()
        spec.split('|').forEach { raw ->
            val t = raw.trim()
            if (t.isEmpty()) return@forEach
            Regex(
                "(?:Langloch|Ausschnitt|Slot|Cutout)\\s+([0-9]+(?:[.,][0-9]+)?)\\s*[x×]\\s*([0-9]+(?:[.,][0-9]+)?)",
                RegexOption.IGNORE_CASE,
            ).find(t)?.let { m ->
                val a = num(m.groupValues[1]) ?: return@forEach
                val b = num(m.groupValues[2]) ?: return@forEach
                out += ParsedFeature("slot", null, null, a, b)
                return@forEach
            }
            val p = t.split(';').map { num(it.trim()) }
            if (p.size >= 4 && p[0] != null && p[1] != null && p[2] != null && p[3] != null)
                out += ParsedFeature("slot", p[0], p[1], p[2]!!, p[3]!!)
        }
        return out
    }

    private fun sameSlot(a: ParsedFeature, b: ParsedFeature): Boolean {
        // The tolerance is the larger of 0.3 and 2 % of the first value, so for 20 it is 0.4.
        val eps = { x: Double, y: Double -> abs(x - y) <= maxOf(0.3, x * 0.02) }
        // Either orientation counts, so a 20 x 8 slot matches a DXF slot of 8,2 x 20,1.
        return (eps(a.primary, b.primary) && eps(a.secondary, b.secondary)) ||
            (eps(a.primary, b.secondary) && eps(a.secondary, b.primary))
    }

    private fun sameSizes(a: List<Double>, b: List<Double>): Boolean {
        // Sorting makes the order irrelevant, and empty lists never count as equal.
        if (a.size != b.size || a.isEmpty()) return false
        val sa = a.sorted()
        val sb = b.sorted()
        return sa.zip(sb).all { (x, y) -> abs(x - y) <= maxOf(0.25, x * 0.02) }
    }

    /**
     * Relies on x and y being set, which the position filter in the merge methods ensures.
     */
    private fun formatHoles(holes: List<ParsedFeature>) =
        holes.joinToString("|") { "${fmt(it.x!!)};${fmt(it.y!!)};${fmt(it.primary)}" }

    private fun formatSlots(slots: List<ParsedFeature>) =
        slots.joinToString("|") { "${fmt(it.x!!)};${fmt(it.y!!)};${fmt(it.primary)};${fmt(it.secondary)}" }

    private fun num(raw: String) = raw.trim().replace(',', '.').toDoubleOrNull()
    /**
     * Example: 12.5 becomes "12,50", which num reads back as 12.5.
     */
    private fun fmt(v: Double) = String.format(Locale.US, "%.2f", v).replace('.', ',')
}
