package com.selnotra.app.data

import com.selnotra.app.domain.GeometryCircle
import com.selnotra.app.domain.GeometryFormat
import com.selnotra.app.domain.QuoteDraft
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.tan

/**
 * Versenkungs-Daten aus Auftragsfeldern, Notiz, Text und 2D-Geometrie.
 * Ein nicht belegter Winkel bleibt 0.
 */
object CountersinkSpec {

    /**
     * Falls back to a derived outer diameter only when a note exists; with neither a field value
     * nor a note, no countersink is reported.
     */
    fun of(draft: QuoteDraft): CountersinkInfo? {
        val through = throughDia(draft)
        // 1. Winkel-Feld (59–120 °), 2. Winkel aus der Notiz, sonst 0.
        val angle = draft.countersinkAngleDeg.replace(',', '.').toDoubleOrNull()
            ?.takeIf { it in 59.0..120.0 }
            ?: angleFrom(draft.countersinkNote)
            ?: 0.0
        // A field value counts only if it is larger than the through-hole; otherwise the note's
        // "Außen Ø" is tried.
        val outer = draft.countersinkOuterDiaMm.replace(',', '.').toDoubleOrNull()
            ?.takeIf { it > through }
            ?: outerFrom(draft.countersinkNote)
            ?: return if (draft.countersinkNote.isNotBlank()) {
                // The outer diameter is taken as 1.8 × the bore, e.g. bore 6.6 gives outer 11.88.
                // This path skips the check below that outer must exceed the bore by 0.2.
                val o = through * 1.8
                CountersinkInfo(angle, o, through, depth(angle, o, through, draft), draft.countersinkNote)
            } else null
        // Outer must exceed the bore by more than 0.2; e.g. bore 6.0 and outer 6.1 yields null.
        if (outer <= through + 0.2) return null
        val d = depth(angle, outer, through, draft)
        val note = if (draft.countersinkNote.isNotBlank()) draft.countersinkNote
        else "Versenkung · ${GeometryFormat.mm(angle)}° · Außen Ø${GeometryFormat.mm(outer)} · Bohrung Ø${GeometryFormat.mm(through)}"
        return CountersinkInfo(angle, outer, through, d, note)
    }

    /**
     * Findet Versenkungen als konzentrische Kreispaare (dieselbe Mitte, deutlich
     * unterschiedliche Radien): Außendurchmesser am großen, Bohrung am kleinen Kreis.
     * Die Außenringe werden als Gravur angelegt. Die Notiz beschreibt die kleinste
     * Bohrung; der Winkel ist aus 2D nicht messbar und bleibt 0.
     */
    fun fromCircles(circles: List<GeometryCircle>, outerEdge: GeometryCircle? = null): Pair<List<GeometryCircle>, CountersinkInfo?> {
        /** Ein konzentrisches Kreis-Paar: kleine Bohrung + großer Senk-Außendurchmesser. */
        data class Hit(val through: GeometryCircle, val outer: GeometryCircle)

        // Ein konzentrisches Paar zählt nur als Senkung, wenn
        // (a) der Außen-Ø die Bohrung um mehr als 0,8 übersteigt,
        // (b) das Verhältnis Außen/Bohrung 1,22–2,85 beträgt oder ein Layer
        //     auf eine Senkung hinweist, und
        // (c) die Bohrung Ø 1,4–48 misst.
        // Gravuren und der erkannte Außenumriss bleiben ausgenommen.
        val pool = circles.filter { !it.engrave && it.radius in 0.4..80.0 && it != outerEdge }
        // At least two candidate circles are needed to form a pair; the input list comes back
        // unchanged.
        if (pool.size < 2) return circles to null
        val hits = mutableListOf<Hit>()
        // Each circle joins at most one pair. The first matching partner wins (see break), so
        // pairing depends on list order.
        val used = BooleanArray(pool.size)
        for (i in pool.indices) {
            if (used[i]) continue
            for (j in i + 1 until pool.size) {
                if (used[j]) continue
                val a = pool[i]; val b = pool[j]
                // Centres up to 0.7 apart still count as concentric.
                if (hypot(a.centerX - b.centerX, a.centerY - b.centerY) > 0.7) continue
                val small = if (a.radius <= b.radius) a else b
                val big = if (a.radius <= b.radius) b else a
                val throughDia = small.radius * 2
                val outerDia = big.radius * 2
                if (outerDia <= throughDia + 0.8) continue
                // Example: bore 6.6 and outer 12.4 give a ratio of about 1.88, inside 1.22–2.85.
                val ratio = outerDia / throughDia.coerceAtLeast(0.2)
                // Layer-Name deutet auf eine Senkung hin.
                val layerHint = listOf(small.layer, big.layer).any {
                    val u = it.uppercase(); u.contains("CSINK") || u.contains("SENK") || u.contains("COUNTER")
                }
                val sinkLike = ratio in 1.22..2.85 || layerHint
                // A layer hint only bypasses the ratio check; the bore must still measure 1.4–48.
                if (!sinkLike || throughDia !in 1.4..48.0) continue
                used[i] = true; used[j] = true
                hits += Hit(small, big)
                break
            }
        }
        if (hits.isEmpty()) return circles to null
        val sinkOuter = hits.map { it.outer }
        // Matching uses sameHole tolerances over the full input list, so near-duplicate outer
        // rings are turned into engravings too.
        val out = circles.map { c ->
            if (sinkOuter.any { sameHole(it, c) }) c.copy(layer = "GRAVUR", colorArgb = 0xFF22C55E.toInt(), engrave = true)
            else c
        }
        // The reported values come from the pair with the smallest bore. Angle and depth stay 0
        // because 2D gives no angle.
        val smallest = hits.minBy { it.through.radius }
        val throughDia = smallest.through.radius * 2
        val outerDia = smallest.outer.radius * 2
        val note = "Versenkung · Winkel nicht aus 2D messbar · Außen Ø${GeometryFormat.mm(outerDia)} · Bohrung Ø${GeometryFormat.mm(throughDia)} · ${hits.size}× aus Geometrie"
        val info = CountersinkInfo(0.0, outerDia, throughDia, 0.0, note)
        return out to info
    }

    /**
     * Führt Versenkungs-Daten aus dem Text und aus der 2D-Geometrie zusammen:
     * Liegt eine Text-Notiz vor, gelten deren Winkel und Außen-Ø, sofern > 0,
     * sonst die Werte der Geometrie. Ohne Notiz gilt die Geometrie.
     */
    fun merge(textNote: String, textAngle: Double, textOuter: Double, geom: CountersinkInfo?): Triple<String, Double, Double> {
        // A text note always wins. Only its missing values (≤ 0) are filled from the geometry.
        if (textNote.isNotBlank()) {
            val ang = if (textAngle > 0.0) textAngle else geom?.angleDeg ?: 0.0
            val outer = if (textOuter > 0.0) textOuter else geom?.outerDiaMm ?: 0.0
            return Triple(textNote, ang, outer)
        }
        if (geom == null) return Triple("", 0.0, 0.0)
        return Triple(geom.note, geom.angleDeg, geom.outerDiaMm)
    }

    /**
     * Erkennt Versenkungen aus dem Text: Ø-Angaben bei Senk-Begriffen und der
     * zweite Wert in „Ø a x Ø b" gelten als Senk-Außendurchmesser, die übrigen
     * Bohrungen als Durchgangsbohrungen. Der Winkel wird übernommen, wenn er
     * belegt ist, sonst bleibt er offen. Liefert die Bohrungen und eine
     * beschreibende Notiz.
     */
    fun extract(text: String, holes: List<Double>): Pair<List<Double>, String> {
        val hasCsink = Regex("Versenkung|Senkung|Senkbohrung|Senkkopf|Kegelsenk|CSINK|countersink", RegexOption.IGNORE_CASE)
            .containsMatchIn(text)
        if (!hasCsink) return holes to ""
        // First tries a degree value within 64 characters of a keyword on the same line. Otherwise
        // it tries the leading number of "a x b", e.g. "90 x Ø12". Both accept only 59–120.
        val angle = Regex("(?:Versenkung|Senkung|Senkbohrung|Senkkopf|Kegelsenk|CSINK|countersink)[^\\n]{0,64}?([0-9]+(?:[.,][0-9]+)?)\\s*°", RegexOption.IGNORE_CASE)
            .find(text)?.groupValues?.getOrNull(1)?.replace(',', '.')?.toDoubleOrNull()
            ?.takeIf { it in 59.0..120.0 }
            ?: Regex("([0-9]+(?:[.,][0-9]+)?)\\s*[x×]\\s*(?:Ø|⌀)?\\s*[0-9]+", RegexOption.IGNORE_CASE)
                .find(text)?.groupValues?.getOrNull(1)?.replace(',', '.')?.toDoubleOrNull()
                ?.takeIf { it in 59.0..120.0 }
        // Außendurchmesser der Senkung(en): Ø-Angaben in der Nähe von
        // Senk-Begriffen, ebenso der zweite Wert in „Ø a x Ø b".
        val sinkDias = (
            Regex("(?:Versenkung|Senkung|Senkbohrung|Senkkopf|Kegelsenk|CSINK|countersink)[^\\n]{0,64}?(?:Ø|⌀)\\s*([0-9]+(?:[.,][0-9]+)?)", RegexOption.IGNORE_CASE)
                .findAll(text).mapNotNull { it.groupValues[1].replace(',', '.').toDoubleOrNull() }
            +
            Regex("(?:Ø|⌀)\\s*([0-9]+(?:[.,][0-9]+)?)\\s*[x×/]\\s*(?:Ø|⌀)?\\s*([0-9]+(?:[.,][0-9]+)?)", RegexOption.IGNORE_CASE)
                .findAll(text).mapNotNull { it.groupValues.getOrNull(2)?.replace(',', '.')?.toDoubleOrNull() }
            ).filter { it in 1.5..80.0 }.toList()
        // Bohrungen: alle sinntragenden sind Bohrungen, AUSSER dem gemessenen
        // Senkaußendurchmesser.
        val throughHoles = holes.filter { h -> sinkDias.none { absEq(it, h) } }.ifEmpty {
            // Fallback: nur die kleinste(n) Bohrung(en) gelten als Durchgangsbohrung.
            holes.filter { it <= (holes.minOrNull() ?: it) }
        }
        // Parts are joined with " · ", e.g. "Versenkung · 90° · Außen Ø12 · Bohrung Ø6.6".
        val parts = mutableListOf("Versenkung")
        if (angle != null) parts += "${GeometryFormat.mm(angle)}°"
        // With several sink diameters, the largest is reported.
        sinkDias.maxOrNull()?.let { parts += "Außen Ø${GeometryFormat.mm(it)}" }
        throughHoles.minOrNull()?.let { parts += "Bohrung Ø${GeometryFormat.mm(it)}" }
        return throughHoles to parts.joinToString(" · ")
    }

    /**
     * Diameters within 0.05 count as equal.
     */
    private fun absEq(a: Double, b: Double) = kotlin.math.abs(a - b) < 0.05

    /** Senktiefe aus halbem Winkel und Radien-Differenz, an die Blechstärke geklemmt. */
    private fun depth(angleDeg: Double, outer: Double, through: Double, draft: QuoteDraft): Double {
        // Example: 90°, outer 12, bore 6 gives a raw depth of 3/tan 45° = 3. With thickness 2 this
        // is clamped to 1.9. At angle 0, tan is floored at 0.2, so the same diameters give 15.
        val rad = Math.toRadians(angleDeg / 2.0)
        val raw = ((outer - through) / 2.0) / tan(rad).coerceAtLeast(0.2)
        // Höchstens knapp unter der Materialstärke (95 %), mindestens 0,2.
        // Ohne Stärke-Angabe begrenzt nur die Rohtiefe selbst.
        val stripThickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: raw
        // Flooring the upper bound at 0.2 keeps coerceIn from throwing on very thin or zero stock.
        // Without a thickness, the result is 95 % of the raw depth.
        return raw.coerceIn(0.2, (stripThickness * 0.95).coerceAtLeast(0.2))
    }

    /**
     * The note's "Bohrung Ø" is used first, then the smallest third ';'-field of the '|'-separated
     * hole specs, otherwise 0.
     */
    private fun throughDia(draft: QuoteDraft): Double {
        val m = Regex("Bohrung\\s*Ø\\s*([0-9]+(?:[.,][0-9]+)?)", RegexOption.IGNORE_CASE).find(draft.countersinkNote)
        return m?.groupValues?.getOrNull(1)?.replace(',', '.')?.toDoubleOrNull()
            ?: draft.holeSpecifications.split('|').mapNotNull { it.split(';').getOrNull(2)?.trim()?.replace(',', '.')?.toDoubleOrNull() }.minOrNull()
            ?: 0.0
    }

    /**
     * Only the first degree value is read; if it lies outside 59–120, the result is null even if a
     * later one fits.
     */
    fun angleFrom(note: String): Double? =
        Regex("([0-9]+(?:[.,][0-9]+)?)\\s*°").find(note)?.groupValues?.getOrNull(1)?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it in 59.0..120.0 }

    /**
     * Unlike the angle, this value has no range check.
     */
    fun outerFrom(note: String): Double? =
        Regex("Außen\\s*Ø\\s*([0-9]+(?:[.,][0-9]+)?)", RegexOption.IGNORE_CASE).find(note)?.groupValues?.getOrNull(1)?.replace(',', '.')?.toDoubleOrNull()

    /** Zwei Kreise sind DIESELBE Senkung (Außenring), wenn Mitte UND Radius passen. */
    private fun sameHole(a: GeometryCircle, b: GeometryCircle): Boolean =
        abs(a.centerX - b.centerX) < 0.4 && abs(a.centerY - b.centerY) < 0.4 && abs(a.radius - b.radius) < 0.15
}
