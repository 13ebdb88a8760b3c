package com.selnotra.app.domain

import kotlin.math.floor

/**
 * Eigene Werkstoffe des Betriebs.
 *
 * Gespeichert wird als reiner Text: je Zeile ein Eintrag, Felder mit „||"
 * getrennt (Name, Werkstoffgruppe, Dichte ρ kg/dm³, Rm, Mindestbiegeradius R/t).
 */
object OwnMaterials {

    /** Werkstoffgruppen, die nicht biegbar sind – dort ist Rm keine Pflichtangabe. */
    val groupsWithoutBending: List<String> = listOf(
        "Kunststoff", "Holz / Holzwerkstoff", "Sonstiges (nicht biegbar)",
    )

    /** Ein eigener Werkstoff. [rmMpa] ist die Festigkeit Rm in MPa, [rMinFactor]
     *  der Mindestbiegeradius R/t – beide dürfen fehlen. */
    data class OwnMaterial(
        val name: String,
        val group: String,
        val densityKgDm3: Double,
        val rmMpa: Double?,
        val rMinFactor: Double?,
    )

    /** Alle Werkstoffgruppen: erst die des Katalogs, dann die nicht biegbaren. */
    fun groups(): List<String> = materialCatalog.map { it.group }.distinct() + groupsWithoutBending

    /**
     * Any group not in the list, including an unknown one, counts as bendable. Case is ignored.
     */
    fun bendable(group: String): Boolean = groupsWithoutBending.none { it.equals(group, ignoreCase = true) }

    // ── Speichern ────────────────────────────────────────────────────────

    /** Liest den gespeicherten Text. Kaputte Zeilen werden übersprungen statt
     *  eine ganze Liste mitzureißen. */
    fun parse(stored: String): List<OwnMaterial> = stored.lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .mapNotNull { line ->
            val f = line.split("||")
            val name = f.getOrNull(0).orEmpty().trim()
            val group = f.getOrNull(1).orEmpty().trim()
            // Only the name, group and density are required. An Rm or R/t field that is empty or
            // unreadable becomes null instead of discarding the line.
            val density = f.getOrNull(2)?.toNumber()
            if (name.isBlank() || group.isBlank() || density == null) {
                null
            } else {
                OwnMaterial(name, group, density, f.getOrNull(3)?.toNumber(), f.getOrNull(4)?.toNumber())
            }
        }.toList()

    /**
     * Missing optional values become empty fields, e.g. "Name||Gruppe||7.85||||". That keeps five
     * fields, which parse reads as null.
     */
    fun dump(materials: List<OwnMaterial>): String = materials.joinToString("\n") { m ->
        listOf(
            m.name.clean(),
            m.group.clean(),
            m.densityKgDm3.toPlain(),
            m.rmMpa?.toPlain().orEmpty(),
            m.rMinFactor?.toPlain().orEmpty(),
        ).joinToString("||")
    }

    /** Macht aus einem eigenen Eintrag ein [MaterialSpec] für die Berechnung;
     *  fehlendes Rm wird 0, fehlendes R/t NaN. */
    fun spec(m: OwnMaterial): MaterialSpec = MaterialSpec(
        m.name,
        emptyList(),
        m.densityKgDm3,
        m.rmMpa ?: 0.0,
        m.rMinFactor ?: Double.NaN,
        0.33,
        m.group,
        ValueBasis.OWN,
        ValueBasis.OWN,
        "Eigene Angabe des Betriebs",
        bendable(m.group),
    )

    fun specs(stored: String): List<MaterialSpec> = parse(stored).map(::spec)

    /**
     * Prüft die Eingaben für einen eigenen Werkstoff. Liefert die Fehlermeldung,
     * oder null, wenn alles passt.
     */
    fun problem(
        name: String,
        group: String,
        density: String,
        rm: String,
        rMin: String,
        existing: List<OwnMaterial>,
    ): String? {
        val n = name.trim()
        if (n.isBlank()) return "Bitte einen Namen eingeben."
        // "||", a trailing "|" and line breaks would split the stored entry, so they are rejected here.
        if (n.length > 80 || n.contains("||") || n.endsWith('|') || n.contains('\n')) {
            return "Der Name ist zu lang oder enthält ungültige Zeichen."
        }
        // Catalog names and aliases are compared ignoring case.
        if (materialCatalog.any { it.name.equals(n, true) || it.aliases.any { a -> a.equals(n, true) } }) {
            return "Diesen Werkstoff gibt es schon im Katalog."
        }
        if (existing.any { it.name.equals(n, true) }) {
            return "Diesen Namen gibt es schon bei den eigenen Werkstoffen."
        }
        // The group must match a listed group exactly, including case.
        if (groups().none { it == group }) return "Bitte eine Werkstoffgruppe wählen."
        val d = density.toNumber() ?: return "Bitte die Dichte in kg/dm³ eingeben."
        if (d !in 0.05..25.0) return "Die Dichte muss zwischen 0,05 und 25 kg/dm³ liegen."
        // For bendable groups Rm is required and 0 is rejected. For other groups it is optional
        // and 0 is accepted.
        if (bendable(group)) {
            val rmValue = rm.toNumber() ?: return "Bitte die Festigkeit Rm in MPa eingeben " +
                "(nötig für Presskraft und Biegeprüfung)."
            if (rmValue <= 0.0 || rmValue > 3000.0) return "Die Festigkeit Rm muss zwischen 1 und 3000 MPa liegen."
        } else if (rm.isNotBlank()) {
            // Unreadable input becomes -1 so that it fails the range check.
            val rmValue = rm.toNumber() ?: -1.0
            if (rmValue !in 0.0..3000.0) return "Die Festigkeit Rm muss zwischen 1 und 3000 MPa liegen."
        }
        if (rMin.isNotBlank()) {
            val rMinValue = rMin.toNumber() ?: -1.0
            if (rMinValue !in 0.0..20.0) return "Der Mindestbiegeradius R/t muss zwischen 0 und 20 liegen."
        }
        return null
    }

    /** Baut einen geprüften Eintrag. [problem] muss vorher null geliefert haben. */
    fun of(name: String, group: String, density: String, rm: String, rMin: String): OwnMaterial =
        OwnMaterial(name.trim(), group, density.toNumber()!!, rm.toNumber(), rMin.toNumber())

    /** [stored] mit [material]; ein vorhandener Eintrag namens [previousName]
     *  (bei leerem [previousName]: namens [material]) wird dabei ersetzt. */
    fun put(stored: String, material: OwnMaterial, previousName: String = ""): String {
        val key = previousName.ifBlank { material.name }
        // The old entry is dropped first and the new one appended, so a renamed entry leaves no
        // duplicate. An edited entry always moves to the end of the list.
        return dump(parse(stored).filterNot { it.name.equals(key, true) } + material)
    }

    /** [stored] ohne den Eintrag namens [name]. */
    fun remove(stored: String, name: String): String =
        dump(parse(stored).filterNot { it.name.equals(name, true) })

    // ── Zahlen (ohne Gebietsschema) ──────────────────────────────────────

    private fun String.toNumber(): Double? = replace(',', '.').trim().toDoubleOrNull()
        ?.takeIf { it.isFinite() }

    /**
     * Whole numbers are written without a fraction, e.g. 2700.0 becomes "2700" and 7.85 stays
     * "7.85". The dot form is read back by toNumber.
     */
    private fun Double.toPlain(): String = if (this == floor(this)) toLong().toString() else toString()

    /** „||" trennt die Felder, ein Zeilenumbruch die Einträge – beides wird aus dem
     *  Text entfernt, damit ein Eintrag beim Wieder-Einlesen nicht zerfällt. */
    private fun String.clean(): String = replace("||", "|").replace('\n', ' ').trim()
}
