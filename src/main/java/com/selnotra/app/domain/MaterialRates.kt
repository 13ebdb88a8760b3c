package com.selnotra.app.domain

/**
 * Werkstoff-Preise (€/kg) direkt im Katalog, gestaffelt nach Blechdicke.
 *
 * Der Benutzer pflegt einen Preis je Werkstoff UND Blechdicke;
 * beim Zuschnitt wird der hinterlegte Preis für Werkstoff + Dicke gezogen.
 *
 * Persistenz als String: Zeilen getrennt durch '\n', Eintrag "Name||Basispreis||dicke:preis;dicke:preis".
 */
object MaterialRates {

    /** Gängige Blechdicken (mm), für die Preise gepflegt werden können. */
    val thicknessPresets: List<String> = listOf(
        "0,8", "1,0", "1,5", "2,0", "2,5", "3,0", "4,0", "5,0",
        "6,0", "8,0", "10,0", "12,0", "15,0", "20,0", "25,0", "30,0",
    )

    /**
     * Kanonischer Dickenschlüssel: Komma→Punkt, auf Hundertstel gerundet, überflüssige
     * Nachkommastellen weg — mathematisch, nicht per String. So trifft „1,00" den Preset „1,0".
     * Nicht als Zahl lesbare Eingaben werden nur getrimmt.
     */
    fun thicknessKey(raw: String): String {
        val v = raw.replace(',', '.').toDoubleOrNull() ?: return raw.trim()
        // Rounds to whole hundredths before splitting, so 1.005 and 0.999 still land on a
        // two-digit key; 1,00 gives 100, whole 1, frac 0, key "1,0".
        val hundredths = kotlin.math.round(v * 100).toLong()
        val whole = hundredths / 100
        val frac = (hundredths % 100).toInt()
        return when {
            frac == 0 -> "$whole,0"
            // A trailing zero in the hundredths is dropped, so "1,20" and "1,2" both become "1,2";
            // "0,05" keeps its padded "05".
            frac % 10 == 0 -> "$whole,${frac / 10}"
            else -> "$whole,${frac.toString().padStart(2, '0')}"
        }
    }

    /** Katalog mit Eintrag für jeden lieferbaren Werkstoff (inkl. eigener Wertstoffe). */
    fun forCatalog(rules: PricingRules): List<MaterialRate> {
        // If a name is stored twice, the last line wins.
        val kept = parse(rules.materialRatesJson).associateBy { it.name }
        val fallback = ShopMoney.centsToEuro(rules.materialRateCents)
        // Only catalog and own-material names appear; stored lines for other names are left out of
        // this list but stay in the stored string.
        return (materialCatalog + OwnMaterials.specs(rules.ownMaterialsJson))
            .map { spec ->
                val keptRate = kept[spec.name]
                // Ein eigener Wertstoff ohne gespeicherten Eintrag hat KEINEN Preis.
                if (keptRate == null && spec.strengthBasis == ValueBasis.OWN) {
                    MaterialRate(name = spec.name, euroPerKg = "", byThickness = emptyMap())
                } else {
                    val base = defaultEuroPerKg(spec.name).ifBlank { fallback }
                    val defaults = defaultThicknessPrices(spec.name, base)
                    // Ohne gespeicherten Eintrag gilt der Vorschlag; sonst gewinnen die
                    // gespeicherten Preise, leere Dickenpreise fallen weg.
                    if (keptRate == null) {
                        MaterialRate(name = spec.name, euroPerKg = base, byThickness = defaults)
                    } else {
                        val merged = LinkedHashMap<String, String>()
                        for ((thick, price) in keptRate.byThickness) {
                            if (price.isNotBlank()) merged[thick] = price
                        }
                        // A stored base price is kept as is, even when blank.
                        keptRate.copy(byThickness = merged)
                    }
                }
            }
    }

    /**
     * Vorgeschlagene Preise je Blechdicke, von einem €/kg-Basispreis abgeleitet.
     *
     * Dünnblech ist relativ zum Gewicht teurer (Veredelung, Zuschnitt), Grobblech billiger.
     */
    fun defaultThicknessPrices(name: String, baseEuro: String = defaultEuroPerKg(name)): Map<String, String> {
        val base = ShopMoney.euroToCents(baseEuro)
        return thicknessPresets.associateWith { thicknessKey ->
            val mm = thicknessKey.replace(',', '.').toDouble()
            // Bands are checked in order, so 1.5 mm still counts as thin sheet and 3.0 mm as the
            // normal range.
            val factor = when {
                mm <= 1.5 -> 1.14   // Dünnblech: Verschnitt/Veredelung
                mm <= 3.0 -> 1.0    // Regelbereich
                mm <= 8.0 -> 0.95
                else -> 0.90        // Grobblech: günstiger je kg
            }
            // The scaled cents are truncated, not rounded: base 105 × 1.14 = 119.7 becomes 119.
            ShopMoney.centsToEuro((base * factor).toLong().toString())
        }
    }

    /**
     * Sinnvoller €/kg-Ausgangswert pro Werkstoff (fester Stand, kein Online-Preisbezug).
     * Leer, wenn für den Werkstoff kein Vorschlag bekannt ist.
     */
    fun defaultEuroPerKg(name: String): String {
        val n = name.lowercase()
        return when {
            "geschliffen" in n || "scotch" in n -> "6,80"
            "1.4462" in n || "duplex" in n -> "8,40"
            "1.4571" in n || "1.4404" in n || "1.4541" in n -> "6,20"
            "1.4301" in n || "1.4307" in n -> "5,40"
            "1.4016" in n -> "4,10"

            "corten" in n || "j2w" in n || "j0w" in n -> "1,55"

            "6082" in n || "5083" in n -> "4,80"
            "5754" in n || "5005" in n || "1050" in n -> "3,90"
            "kupfer" in n -> "9,80"
            "messing" in n -> "7,40"

            "aluzink" in n || "+az" in n -> "1,55"
            "s700" in n || "s420" in n -> "1,45"
            "s355" in n || "s275" in n -> "1,05"
            "dc06" in n || "dc05" in n || "dc04" in n -> "1,35"
            "dc03" in n || "dc01" in n || "dd14" in n || "dd13" in n || "dd11" in n -> "1,20"
            "dx5" in n || "gd+z" in n || "verzinkt" in n || "sendzimir" in n -> "1,40"
            else -> {
                // Unlike the substring checks above, this lookup needs the exact catalog name,
                // including case.
                val group = materialCatalog.find { it.name == name }?.group
                if (group == "Warmband" || group == "Kaltband" || group == "Verzinkt" || group == "Corten") "0,95"
                else ""
            }
        }
    }

    /** Liest die gespeicherten Preiszeilen; Dickenschlüssel werden kanonisiert. */
    fun parse(json: String): List<MaterialRate> {
        if (json.isBlank()) return emptyList()
        return json.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { line ->
                val parts = line.split("||")
                val thicknessPart = parts.getOrNull(2).orEmpty()
                // With no third part the split yields one empty entry, which is discarded, giving
                // an empty map.
                val byThickness = thicknessPart.split(';').mapNotNull { entry ->
                    val kv = entry.split(':', limit = 2)
                    // If one thickness appears twice, toMap keeps the later price.
                    if (kv.size == 2 && kv[0].isNotBlank()) thicknessKey(kv[0]) to kv[1] else null
                }.toMap()
                MaterialRate(name = parts[0], euroPerKg = parts.getOrElse(1) { "" }, byThickness = byThickness)
            }.toList()
    }

    /**
     * Names and prices must not contain "||", ';', ':' or line breaks, or parse will not read back
     * the same entries.
     */
    fun dump(rates: List<MaterialRate>): String = rates.joinToString("\n") { r ->
        val th = r.byThickness.entries.joinToString(";") { "${it.key}:${it.value}" }
        "${r.name}||${r.euroPerKg}||$th"
    }

    /**
     * Übernimmt genau einen Preis (Basis-€/kg ODER ein dickenspezifischer) und lässt die übrigen
     * gespeicherten Einträge unangetastet. Parameter-Default `null` markiert „nicht ändern".
     */
    fun update(
        rules: PricingRules,
        name: String,
        euroPerKg: String? = null,
        thickness: String? = null,
        thicknessEuro: String? = null,
    ): PricingRules {
        val list = parse(rules.materialRatesJson).toMutableList()
        val idx = list.indexOfFirst { it.name == name }
        // Wird nur ein Dickenpreis gesetzt, startet ein neuer Eintrag mit der vorgeschlagenen Staffel.
        val keep = thickness != null && euroPerKg == null
        // Einem eigenen Wertstoff KEINEN Basispreis unterschieben.
        val own = OwnMaterials.parse(rules.ownMaterialsJson)
            .any { it.name.equals(name, ignoreCase = true) }
        val seedBase = when {
            own -> ""
            else -> defaultEuroPerKg(name).ifBlank { ShopMoney.centsToEuro(rules.materialRateCents) }
        }
        // idx is -1 when the name is unknown, which falls through to a fresh entry.
        val current = if (idx in list.indices) list[idx]
        else MaterialRate(name, seedBase, if (keep && !own) defaultThicknessPrices(name, seedBase) else emptyMap())
        val byThickness = current.byThickness.toMutableMap()
        // A thickness without a price leaves the per-thickness map unchanged.
        if (thickness != null && thicknessEuro != null) {
            // Kanonisch schreiben, damit „1,20" und „1,2" derselbe Eintrag sind.
            val key = thicknessKey(thickness)
            // A blank price removes that thickness, so lookups fall back to the base price.
            if (thicknessEuro.isBlank()) byThickness.remove(key) else byThickness[key] = thicknessEuro
        }
        val updated = current.copy(
            euroPerKg = euroPerKg ?: current.euroPerKg,
            byThickness = byThickness,
        )
        if (idx >= 0) list[idx] = updated else list.add(updated)
        return rules.copy(materialRatesJson = dump(list))
    }

    /**
     * Preis (Cent/kg) für Werkstoff + Dicke; dickenspezifisch → Basispreis → Werkstoff-Vorschlag
     * → globaler Kurs. 0 für unbekannte Werkstoffe und eigene Wertstoffe ohne Preis.
     */
    fun centsPerKg(rules: PricingRules, material: String, thicknessMm: String): Double {
        // Unbekannter Werkstoff: kein Preis.
        val spec = MaterialLibrary.resolveOrNull(material) ?: return 0.0
        val rates = forCatalog(rules)
        // A case-insensitive name match is tried first, then the name the library resolved to.
        val rate = rates.find { it.name.equals(material, ignoreCase = true) }
            ?: rates.find { it.name == spec.name }
        val key = thicknessKey(thicknessMm)
        // Stored prices that ShopMoney cannot parse are skipped, so the next level applies.
        val euro = rate?.byThickness?.get(key)?.takeIf { it.isNotBlank() && ShopMoney.parseInput(it) != null }
            ?: rate?.euroPerKg?.takeIf { it.isNotBlank() && ShopMoney.parseInput(it) != null }
        if (euro != null) return ShopMoney.euroToCents(euro).toDouble()
        // Eigener Wertstoff ohne Preis: KEIN Sammelpreis raten.
        if (spec.strengthBasis == ValueBasis.OWN) return 0.0
        // Ohne gültigen Katalogpreis: Werkstoff-Vorschlag, sonst globaler Kurs (nicht dickenabhängig).
        val fallback = defaultEuroPerKg(spec.name).ifBlank { ShopMoney.centsToEuro(rules.materialRateCents) }
        return ShopMoney.euroToCents(fallback).toDouble()
    }

    /**
     * `true`, wenn ein eigener Wertstoff für diese Dicke **keinen Preis** hat — das Teil
     * bekäme sonst 0 €.
     */
    fun ownPriceMissing(rules: PricingRules, material: String, thicknessMm: String): Boolean {
        val spec = MaterialLibrary.resolveOrNull(material) ?: return false
        if (spec.strengthBasis != ValueBasis.OWN) return false
        // A price stored as zero also counts as missing.
        return centsPerKg(rules, material, thicknessMm) <= 0.0
    }
}
