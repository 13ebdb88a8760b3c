package com.selnotra.app.data

import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.GeometryFormat
import com.selnotra.app.domain.MaterialLibrary
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.materialCatalog
import java.util.Locale

// Liest per festen Regeln aus dem erkannten Text die Masstyp-Klausel
// (Innen-/Aussenmasse), den Werkstoff, die Blechdicke und Biegeradien heraus.
// Reine Funktionen ohne Zustand.
object OfflineSheetReader {

    // Nachbearbeitung der Geometrie-Analyse: ergaenzt die Offline-Fundstuecke
    // (Masstyp, Werkstoff, Dicke) und rechnet vorhandene Innenmasse-Ketten auf
    // die Aussenmasse um. Leeres Ergebnis laesst Felder unveraendert.
    fun enrich(analysis: GeometryAnalysis, text: String): GeometryAnalysis {
        // A material found in the text wins over the inferred one.
        val material = material(text).ifBlank { MaterialLibrary.knownName(analysis.inferredMaterial) }
        val basis = basis(text).ifBlank { analysis.inferredDimensionBasis }
        // Bevorzugt die Dicke der Erkennung selbst, sonst die aus dem Text.
        val thickness = analysis.thicknessCandidateMm.takeIf { it > 0 } ?: thickness(text)
        // Umrechnung nur, wenn die Meldung sie nicht schon nennt — sonst Doppelzaehlung.
        val serverConverted = analysis.message.contains("Innenmaße → Außenmaße")
        val finalChain = if (serverConverted) analysis.inferredFlangeLengthsMm else toOutside(analysis.inferredFlangeLengthsMm.filterNotNull(), thickness, basis)
        val finding = buildList {
            if (basis.isNotBlank()) add(if (basis == "innen") "Innenmaße → Außenmaße" else "Außenmaße")
            if (material.isNotBlank()) add(material)
            if (thickness > 0) add("t ${trim(thickness)} mm")
        }.joinToString(" · ")
        val message = when {
            finding.isBlank() -> analysis.message
            // A message that already holds the Offline block is kept as it is, so running enrich
            // again does not append the findings a second time.
            analysis.message.contains("Offline") -> analysis.message // bereits ergaenzt
            else -> analysis.message + " · Offline " + finding
        }
        // Thickness is replaced only when positive. An empty chain keeps the previous lengths.
        return analysis.copy(
            message = message,
            thicknessCandidateMm = if (thickness > 0) thickness else analysis.thicknessCandidateMm,
            inferredFlangeLengthsMm = finalChain.ifEmpty { analysis.inferredFlangeLengthsMm },
            inferredMaterial = material,
            inferredDimensionBasis = basis
        )
    }

    // Innenmasse- oder Aussenmasse-Klausel eines Plans: "innen" | "aussen" | "".
    // Werden beide Klauseln genannt, gilt "aussen".
    fun basis(text: String): String {
        val innen = Regex("Innenma(?:ss|ß)e?|I-Ma(?:ss|ß)|lichte\\s+(?:Weite|Höhe|Breite|Ma(?:ss|ß)e?)|inside\\s+dim", RegexOption.IGNORE_CASE)
            .containsMatchIn(text)
        val aussen = Regex("Au(?:ß|ss)enma(?:ss|ß)e?|A-Ma(?:ss|ß)|Gesamtau(?:ß|ss)en|outside\\s+dim", RegexOption.IGNORE_CASE)
            .containsMatchIn(text)
        return when {
            innen && !aussen -> "innen"
            aussen && !innen -> "aussen"
            innen && aussen -> "aussen" // gemischt: aussen
            else -> ""
        }
    }

    // Werkstoff: zuerst die "Werkstoff: ..."-Angabe auf dem Blatt, sonst der
    // laengste im Text enthaltene Katalog-Alias.
    fun material(text: String): String {
        // Only the first label counts. Its value stops at a line break or comma and is 2 to 40
        // characters long.
        val explicit = Regex("""(?:Werkstoff|Material|Blech)\s*[:=]\s*([^\n,]{2,40})""", RegexOption.IGNORE_CASE)
            .find(text)?.groupValues?.getOrNull(1)?.trim().orEmpty()
        if (explicit.isNotBlank()) {
            val resolved = MaterialLibrary.resolve(explicit)
            // An explicit value the library cannot resolve falls through to the alias search.
            if (resolved.name != "Unbekannter Werkstoff") return resolved.name
        }
        // Spaces are removed from both the text and the aliases, so spaced and unspaced spellings
        // match. Tabs and line breaks stay.
        val compact = text.lowercase(Locale.ROOT).replace(" ", "")
        // The longest alias is tried first, so it wins over a shorter alias it contains.
        return materialCatalog
            .flatMap { spec -> spec.aliases.map { it.lowercase(Locale.ROOT).replace(" ", "") to spec.name } }
            .filter { it.first.length >= 4 } // kurze Aliase bleiben aussen vor
            .sortedByDescending { it.first.length }
            .firstOrNull { compact.contains(it.first) }
            ?.second ?: ""
    }

    // Blechdicke in mm (0.3 bis 30), sonst 0.0.
    fun thickness(text: String): Double {
        // Begriffs-Regex: "Dicke 2,5" / "thickness 1.5 mm"
        Regex("""(?:Blechdicke|Dicke|thickness|Werkstoffdicke)\s*[:=]?\s*([0-9]+(?:[.,][0-9]+)?)\s*(?:mm)?""", RegexOption.IGNORE_CASE)
            .find(text)?.groupValues?.getOrNull(1)?.replace(',', '.')?.toDoubleOrNull()
            ?.takeIf { it in 0.3..30.0 }?.let { return it }
        // Loses "t" am Zeilenanfang oder nach Leerraum
        Regex("""(?:^|\s)t\s*[:=]?\s*([0-9]+(?:[.,][0-9]+)?)\s*(?:mm)?""", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
            .find(text)?.groupValues?.getOrNull(1)?.replace(',', '.')?.toDoubleOrNull()
            ?.takeIf { it in 0.3..30.0 }?.let { return it }
        // Reached when neither pattern yields a value from 0.3 to 30. A labeled value out of range
        // still lets the loose "t" pattern try.
        return 0.0
    }

    // Innenmass-Kette → Aussenmass-Kette: Endschenkel bekommen eine Dicke
    // hinzu, innere Schenkel zwei. Nur bei Basis "innen", Dicke > 0 und
    // mindestens zwei Schenkeln; sonst bleibt die Kette unveraendert.
    fun toOutside(chain: List<Double>, thickness: Double, basis: String): List<Double> {
        if (basis != "innen" || thickness <= 0.0 || chain.size < 2) return chain
        return chain.mapIndexed { index, length ->
            val factor = if (index == 0 || index == chain.lastIndex) 1 else 2
            // Example: [50, 30, 50] with t 2 gives [52, 34, 52]. The result is rounded to 0.1 mm.
            Math.rint((length + thickness * factor) * 10.0) / 10.0
        }
    }

    // Aussenmass-Kette → Innenmass-Kette: Gegenstueck zu toOutside.
    fun toInside(chain: List<Double>, thickness: Double): List<Double> {
        if (thickness <= 0.0 || chain.size < 2) return chain
        return chain.mapIndexed { index, length ->
            val factor = if (index == 0 || index == chain.lastIndex) 1 else 2
            // Example: [52, 34, 52] with t 2 gives [50, 30, 50].
            Math.rint((length - thickness * factor) * 10.0) / 10.0
        }
    }

    // Gilt fuer diesen Plan Innen- oder Aussenmass? Das gespeicherte Feld hat
    // Vorrang, sonst entscheidet der Text der Geometrie-Meldung.
    fun resolveBasis(draft: QuoteDraft): String = when (draft.dimensionBasis) {
        "innen", "aussen" -> draft.dimensionBasis
        else -> when {
            // "Innenmaße" is checked first, so a converted message such as "Innenmaße → Außenmaße"
            // counts as innen even though it also names Außenmaße.
            draft.geometryMessage.contains("Innenmaße") -> "innen"
            draft.geometryMessage.contains("Außenmaße") ||
                draft.geometryMessage.contains("Aussenmaße") -> "aussen"
            else -> "aussen" // fehlende Klausel zaehlt als Aussenmass
        }
    }

    // Gespeicherte Aussenmasse → angezeigte Innenmasse (nur im Innen-Modus).
    // Leere oder ungueltige Felder bleiben unveraendert.
    fun presentDisplayed(stored: List<String>, thickness: Double, inner: Boolean): List<String> {
        if (!inner || thickness <= 0.0) return stored
        val nums = stored.map { it.trim().replace(',', '.').toDoubleOrNull() }
        val present = nums.mapIndexedNotNull { i, n -> if (n != null && n > 0.0) i to n else null }
        // With fewer than two values the input strings come back unchanged and are not reformatted
        // by GeometryFormat.
        if (present.size < 2) return stored
        val shifted = toInside(present.map { it.second }, thickness)
        val out = stored.toMutableList()
        // Values go back to their original indices, and blank or invalid slots keep their place.
        // For ["50", "", "30", "50"] with t 2 the result is 48, "", 26, 48, because the 30 is an
        // inner leg.
        present.forEachIndexed { j, (i, _) -> out[i] = GeometryFormat.mm(shifted[j]) }
        return out
    }

    // Angezeigte Innenmasse → gespeicherte Aussenmasse (nur im Innen-Modus).
    fun commitDisplayed(displayed: List<String>, thickness: Double, inner: Boolean): List<String> {
        if (!inner || thickness <= 0.0) return displayed
        val nums = displayed.map { it.trim().replace(',', '.').toDoubleOrNull() }
        val present = nums.mapIndexedNotNull { i, n -> if (n != null && n > 0.0) i to n else null }
        if (present.size < 2) return displayed
        // Passes "innen" directly, so the conversion always runs here once two values are present.
        val outer = toOutside(present.map { it.second }, thickness, "innen")
        val out = displayed.toMutableList()
        present.forEachIndexed { j, (i, _) -> out[i] = GeometryFormat.mm(outer[j]) }
        return out
    }

    // Radius aus einem einzelnen Eingabe-Token wie "R 2" oder "Innenradius: 1,5";
    // null, wenn das Token kein Radius im Bereich 0.3 bis 30 ist.
    fun radiusToken(raw: String): Double? =
        Regex("^(?:Innenradius|Biegeradius|inner\\s*radius|Ri|IR|R)\\s*[:=]?\\s*([0-9]+(?:[.,][0-9]+)?)\\s*(?:mm)?$", RegexOption.IGNORE_CASE)
            .find(raw.trim())?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()
            ?.takeIf { it in 0.3..30.0 }

    // Innenradien aus dem Text, nach Naehe zur Blechdicke geordnet, hoechstens acht.
    fun radii(text: String, flanges: List<Double> = emptyList(), thickness: Double = 0.0): List<Double> {
        // The number is always the last group in each pattern.
        fun nums(pattern: String) = Regex(pattern, setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
            .findAll(text).mapNotNull { it.groupValues.last().replace(',', '.').toDoubleOrNull() }
            .filter { it in 0.3..30.0 }.toList()
        // The lookbehinds stop "Ri" and "IR" from matching inside longer words.
        val labeledInner = nums("(?:Innenradius|Biegeradius|Biege[\\s-]?radius|inner\\s*radius|(?<![A-Za-z])Ri\\b|(?<![A-Za-z])IR\\b)\\s*[:=]?\\s*R?\\s*([0-9]+(?:[.,][0-9]+)?)")
        val labeledOuter = nums("(?:Au(?:ß|ss)en[\\s-]{0,3}radius|outer[\\s-]{0,3}radius)\\s*[:=]?\\s*R?\\s*([0-9]+(?:[.,][0-9]+)?)")
        val word = nums("(?<![A-Za-z])(?<!(?:outer|au(?:ß|ss)en)[\\s-]{1,3})Radius\\s*[:=]?\\s*R?\\s*([0-9]+(?:[.,][0-9]+)?)")
        val prefixed = nums("(?:^|[^\\p{L}0-9])R(?![A-Za-z])\\s*[:=]?\\s*([0-9]+(?:[.,][0-9]+)?)")
        // Aussenradius minus Dicke ergibt den Innenradius
        val fromOuter = if (thickness > 0.0)
            // Example: outer radius 4 with t 1.5 gives an inner radius of 2.5.
            labeledOuter.map { it - thickness }.filter { it in 0.3..30.0 }
        else emptyList()
        // Flange lengths are rounded to 0.1 mm. A bare "R" value within 0.2 of one is dropped, so
        // with a flange of 30, "R 30" does not count.
        val flangeSet = flanges.map { Math.rint(it * 10.0) / 10.0 }.toSet()
        // Ein nacktes "R" zaehlt nur, wenn sein Wert keiner Flanschlaenge gleicht.
        fun keep(value: Double, trusted: Boolean): Boolean =
            trusted || flangeSet.none { kotlin.math.abs(it - value) < 0.2 }
        val trusted = (labeledInner + fromOuter + word).filter { keep(it, true) }
        val guessed = prefixed.filter { keep(it, false) }
        val pool = (trusted + guessed).distinct()
        if (pool.isEmpty()) return emptyList()
        // Bei bekannter Dicke bevorzugt Werte zwischen 0.4 und 8x t, nach Naehe zu t.
        val ranked = if (thickness > 0.0)
            // With t 2 only values from 0.8 to 16 are kept. If none qualifies, the whole pool is
            // ranked. Values equally close to t keep their order.
            pool.filter { it <= thickness * 8.0 && thickness * 0.4 <= it }.ifEmpty { pool }
                .sortedBy { kotlin.math.abs(it - thickness) }
        else pool.sorted()
        return ranked.distinct().take(8)
    }

    private fun trim(value: Double): String {
        val rounded = Math.rint(value * 10.0) / 10.0
        // Example: 2.0 gives "2", 1.96 rounds to "2", and 2.5 stays "2.5".
        return if (Math.abs(rounded - Math.rint(rounded)) < 0.05) Math.rint(rounded).toInt().toString() else rounded.toString()
    }
}
