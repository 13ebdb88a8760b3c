/*
 * Builds and checks a sign-off on a shop's pricing parameters. confirm stamps PricingRules with a
 * signer, a basis, a time and a SHA-256 fingerprint of the priced rule values plus the machine and
 * tool equipment. isConfirmed and audit recompute that fingerprint later, so any change to a
 * hashed value or to the equipment drops the approval. audit turns rules, the material catalog,
 * machines and tools into labelled ShopParameterAuditEntry rows whose status depends on that match
 * and on blank values. invalidValues names every stored value that fails ShopMoney.isValidInput.
 */
package com.selnotra.app.domain

import java.security.MessageDigest

object ShopParameterApproval {

    /**
     * Sorting makes the digest independent of list order; sortedWith is stable, so entries with
     * equal keys keep their input order and that order still reaches the hash. Each machine is
     * hashed through the toString() of a copy whose machineId is replaced by stableId(), and each
     * tool through its own toString(), so every field in those strings is part of the fingerprint.
     */
    fun equipmentFingerprint(machines: List<MachineProfile>, tools: List<ToolSetup>): String {
        val canonical = buildString {
            machines.sortedWith(compareBy({ it.kind.name }, { it.maker }, { it.model })).forEach { machine ->
                append("M|").append(machine.copy(machineId = machine.stableId()).toString()).append('\n')
            }
            tools.sortedWith(compareBy({ it.toolingSystem }, { it.name }, { it.punchRadiusMm }, { it.dieOpeningMm })).forEach { tool ->
                append("T|").append(tool.toString()).append('\n')
            }
        }
        return digest(canonical)
    }

    fun confirm(
        rules: PricingRules,
        machines: List<MachineProfile>,
        tools: List<ToolSetup>,
        confirmedBy: String,
        basis: String,
        confirmedAt: Long = System.currentTimeMillis(),
    ): PricingRules? {
        // Signer and basis are trimmed before both the blank check and storage, so surrounding
        // spaces neither pass the check nor get saved.
        val signer = confirmedBy.trim()
        val explicitBasis = basis.trim()
        // A blank signer or basis, or a non-positive timestamp, returns null and stamps nothing.
        if (signer.isBlank() || explicitBasis.isBlank() || confirmedAt <= 0L) return null
        val equipment = equipmentFingerprint(machines, tools)
        // Returns a new copy that the caller must store. The four confirmation fields are not fed
        // into fingerprint(), so writing them does not invalidate the hash they carry.
        return rules.copy(
            shopParametersFingerprint = fingerprint(rules, equipment),
            shopParametersConfirmedBy = signer,
            shopParametersConfirmedAt = confirmedAt,
            shopParametersConfirmationBasis = explicitBasis,
        )
    }

    /**
     * Uses the equipment fingerprint stored in JobTimes instead of recomputing it from machine and
     * tool lists. All four stamps must be present and the recomputed hash must equal the stored
     * one, so editing any hashed rule value makes this false.
     */
    fun isConfirmed(rules: PricingRules, times: JobTimes): Boolean =
        rules.shopParametersFingerprint.isNotBlank() &&
            rules.shopParametersConfirmedBy.isNotBlank() &&
            rules.shopParametersConfirmationBasis.isNotBlank() &&
            rules.shopParametersConfirmedAt > 0L &&
            rules.shopParametersFingerprint ==
                fingerprint(rules, times.shopEquipmentFingerprint)

    fun audit(
        rules: PricingRules,
        machines: List<MachineProfile>,
        tools: List<ToolSetup>,
    ): List<ShopParameterAuditEntry> {
        // Same test as isConfirmed, except the equipment fingerprint is rebuilt from the machines
        // and tools passed in.
        val approved = rules.shopParametersFingerprint.isNotBlank() &&
            rules.shopParametersConfirmedBy.isNotBlank() &&
            rules.shopParametersConfirmationBasis.isNotBlank() &&
            rules.shopParametersConfirmedAt > 0L &&
            rules.shopParametersFingerprint ==
                fingerprint(rules, equipmentFingerprint(machines, tools))
        // Only machines that are active and have a quantity above zero count, so an inactive tube
        // laser still hides the tube-laser rows.
        val activeKinds = machines.filter { it.active && it.quantity > 0 }
            .map { it.kind }
            .toSet()
        // These labels are left out when blank instead of appearing as MISSING rows.
        val optionalValues = setOf(
            "Graviervorschub (mm/min)",
            "Flächengravur (mm²/min)",
            "Beschriften (Sekunden je Zeichen)",
            "Gravur-Stundensatz (Cent)",
            "Senk-Stundensatz (Cent)",
            "Laserschneidgeschwindigkeit (mm/min)",
            "Rohrlaser-Vorschub (mm/min)",
        )
        // Labels are matched as literal strings from configuredValues, so renaming a label there
        // silently changes this filter. Tube-laser rows need an active TUBE_LASER and punch rows
        // an active PUNCH. "Rohrlaser-Vorschub" also appears in optionalValues, so it is dropped
        // either way. The "Rundwerkzeuge" list is never format-checked.
        val configured = configuredValues(rules)
            .filter { (label, value) ->
                if (label in setOf("Rohrlaser-Stundensatz (Cent)", "Rohrlaser-Rüstzeit (min)", "Rohrlaser-Vorschub (mm/min)", "Rohrlaser-Handhabung (Sekunden)") &&
                    MachineKind.TUBE_LASER !in activeKinds
                ) false
                else if (label in setOf("Stanz-Stundensatz (Cent)", "Stanz-Rüstzeit (min)", "Stanzhübe je Minute", "Werkzeugwechsel (Sekunden)", "Nibbelteilung (mm)", "Rundwerkzeuge (mm)") &&
                    MachineKind.PUNCH !in activeKinds
                ) false
                else !(label in optionalValues && value.isBlank())
            }
            .map { (label, value) ->
                val invalid = label != "Rundwerkzeuge (mm)" && !ShopMoney.isValidInput(value)
                // Example: a Logistik value "abc" fails validation, is passed as "", and so
                // becomes MISSING, shown as "—", with the source "Ungültiger Wert: abc".
                entry(
                    label = label,
                    value = if (invalid) "" else value,
                    approved = approved,
                    source = if (invalid) {
                        "Ungültiger Wert: $value"
                    } else {
                        "Hinterlegter Wert; ursprüngliche Herkunft im Altbestand nicht gespeichert"
                    },
                )
            }

        // Only names present in the stored JSON count as stored; with duplicate names associateBy
        // keeps the last one.
        val storedMaterials = MaterialRates.parse(rules.materialRatesJson).associateBy { it.name }
        // Thickness bands are sorted by key so the text is the same on every run. An empty band
        // map leaves only the base €/kg price. The source text depends only on whether the name is
        // stored, not on the values themselves.
        val materialTable = MaterialRates.forCatalog(rules).map { material ->
            val bands = material.byThickness.toSortedMap()
                .entries
                .joinToString { "${it.key}: ${it.value} €/kg" }
            entry(
                label = "Material ${material.name}",
                value = "${material.euroPerKg} €/kg" + if (bands.isBlank()) "" else " · $bands",
                approved = approved,
                source = if (storedMaterials[material.name] == null) {
                    "Automatischer Materialkatalog-Standard"
                } else {
                    "Gespeicherte Betriebseinstellung; Bestätigung separat erforderlich"
                },
            )
        }

        // Each machine gives one summary row from its toString(), plus one row for each
        // per-machine override that is not blank. A blank override adds no row.
        val machineEntries = machines.flatMap { machine ->
            val origin = machine.equipmentOrigin.ifBlank { "Bestand; Herkunft nicht gespeichert" }
            // buildList fixes the row order: summary, hourly rate, setup time, cut speed, time per
            // bend.
            buildList {
                add(entry("Maschine ${machine.maker} ${machine.model}", machine.toString(), approved, origin))
                machine.hourlyRateCents.takeIf { it.isNotBlank() }?.let {
                    add(entry("Maschinenstundensatz ${machine.maker} ${machine.model}", it, approved, "Maschinensatz; leer bedeutet Betriebsstandard"))
                }
                machine.setupTimeMin.takeIf { it.isNotBlank() }?.let {
                    add(entry("Maschinenrüstzeit ${machine.maker} ${machine.model}", it, approved, "Maschinenwert; leer bedeutet Betriebsstandard"))
                }
                machine.cutSpeedMmMin.takeIf { it.isNotBlank() }?.let {
                    add(entry("Laservorschub ${machine.maker} ${machine.model}", it, approved, "Maschinenwert; leer bedeutet Betriebsstandard oder Leistungsformel"))
                }
                machine.secondsPerBend.takeIf { it.isNotBlank() }?.let {
                    add(entry("Zeit je Biegung ${machine.maker} ${machine.model}", it, approved, "Maschinenwert; leer bedeutet Betriebsstandard"))
                }
            }
        }

        // Each tool gives exactly one row. A blank equipmentOrigin is replaced by the same
        // "Bestand" text that machines use.
        val toolEntries = tools.map { tool ->
            val origin = tool.equipmentOrigin.ifBlank { "Bestand; Herkunft nicht gespeichert" }
            entry("Werkzeug ${tool.name}", tool.toString(), approved, origin)
        }

        // Output order is scalar settings, materials, machines, then tools.
        return configured + materialTable + machineEntries + toolEntries
    }

    /**
     * Labels double as keys: audit filters by them and invalidValues reports them. This list omits
     * materialRateCents, which fingerprint() does hash.
     */
    private fun configuredValues(rules: PricingRules): List<Pair<String, String>> = listOf(
        "Verschnittzuschlag Material (%)" to rules.materialWastePercent,
        "Laser-Grundpreis (Cent)" to rules.laserBaseCents,
        "Kanten je Teil (Cent)" to rules.bendPerPartCents,
        "Rüstkosten (Cent)" to rules.setupCents,
        "Logistik (Cent)" to rules.logisticsCents,
        "Schnitt je Meter (Cent)" to rules.cutRateCentsPerMeter,
        "Einstich (Cent)" to rules.pierceCents,
        "Kontur/Langloch (Cent)" to rules.notchCents,
        "Gravur (Cent)" to rules.engraveCents,
        "Graviervorschub (mm/min)" to rules.engraveSpeedMmMin,
        "Flächengravur (mm²/min)" to rules.engraveAreaMm2Min,
        "Beschriften (Sekunden je Zeichen)" to rules.engraveTextSecPerChar,
        "Gravur-Stundensatz (Cent)" to rules.engraveHourCents,
        "Expresszuschlag (%)" to rules.expressPercent,
        "Schnellzuschlag (%)" to rules.fastPercent,
        "Umsatzsteuer (%)" to rules.vatPercent,
        "Laser-Stundensatz (Cent)" to rules.laserHourCents,
        "Kant-Stundensatz (Cent)" to rules.bendHourCents,
        "Senk-Stundensatz (Cent)" to rules.countersinkHourCents,
        "Rüst-Stundensatz (Cent)" to rules.setupHourCents,
        "Laser-Rüstzeit (min)" to rules.laserSetupMin,
        "Kant-Rüstzeit (min)" to rules.bendSetupMin,
        "Rüstzeit je Biegung (min)" to rules.bendSetupPerBendMin,
        "Sekunden je Biegung" to rules.secondsPerBend,
        "Laserschneidgeschwindigkeit (mm/min)" to rules.cutSpeedMmMin,
        "Rohrlaser-Stundensatz (Cent)" to rules.tubeHourCents,
        "Rohrlaser-Rüstzeit (min)" to rules.tubeSetupMin,
        "Rohrlaser-Vorschub (mm/min)" to rules.tubeCutSpeedMmMin,
        "Rohrlaser-Handhabung (Sekunden)" to rules.tubeHandlingSec,
        "Stanz-Stundensatz (Cent)" to rules.punchHourCents,
        "Stanz-Rüstzeit (min)" to rules.punchSetupMin,
        "Stanzhübe je Minute" to rules.punchHitsPerMin,
        "Werkzeugwechsel (Sekunden)" to rules.punchToolChangeSec,
        "Nibbelteilung (mm)" to rules.punchNibblePitchMm,
        "Rundwerkzeuge (mm)" to rules.punchToolsMm,
    )

    /**
     * Checks only the stored material JSON, not catalog defaults. A material is flagged when its
     * €/kg price or any thickness band fails validation, and is reported as "Material <name>".
     */
    fun invalidValues(rules: PricingRules): List<String> {
        val scalar = configuredValues(rules)
            .filter { (label, value) -> label != "Rundwerkzeuge (mm)" && !ShopMoney.isValidInput(value) }
            .map { it.first }
        val materials = MaterialRates.parse(rules.materialRatesJson)
            .filter { material ->
                !ShopMoney.isValidInput(material.euroPerKg) ||
                    material.byThickness.values.any { !ShopMoney.isValidInput(it) }
            }
            .map { "Material ${it.name}" }
        return scalar + materials
    }

    /**
     * value.isBlank() gives the same result as testing trimmed. MISSING is checked before
     * approval, so a blank value is never reported as BUSINESS_CONFIRMED.
     */
    private fun entry(label: String, value: String, approved: Boolean, source: String): ShopParameterAuditEntry {
        val trimmed = value.trim()
        val status = when {
            value.isBlank() -> ShopParameterStatus.MISSING
            approved -> ShopParameterStatus.BUSINESS_CONFIRMED
            else -> ShopParameterStatus.STANDARD_UNCONFIRMED
        }
        return ShopParameterAuditEntry(
            label = label,
            value = if (trimmed.isBlank()) "—" else trimmed,
            status = status,
            source = source,
        )
    }

    /**
     * Fixed-order values come first, each length-prefixed; then materials sorted by name with
     * sorted bands; then the equipment digest. Reordering this list changes every digest and so
     * invalidates all stored confirmations.
     */
    private fun fingerprint(rules: PricingRules, equipmentFingerprint: String): String {
        return buildString {
            listOf(
                rules.materialRateCents,
                rules.laserBaseCents,
                rules.bendPerPartCents,
                rules.setupCents,
                rules.materialWastePercent,
                rules.logisticsCents,
                rules.cutRateCentsPerMeter,
                rules.pierceCents,
                rules.notchCents,
                rules.engraveCents,
                rules.expressPercent,
                rules.fastPercent,
                rules.vatPercent,
                rules.laserHourCents,
                rules.bendHourCents,
                rules.countersinkHourCents,
                rules.setupHourCents,
                rules.laserSetupMin,
                rules.bendSetupMin,
                rules.bendSetupPerBendMin,
                rules.secondsPerBend,
                rules.cutSpeedMmMin,
                rules.tubeHourCents,
                rules.tubeSetupMin,
                rules.tubeCutSpeedMmMin,
                rules.tubeHandlingSec,
                rules.punchHourCents,
                rules.punchSetupMin,
                rules.punchHitsPerMin,
                rules.punchToolChangeSec,
                rules.punchNibblePitchMm,
                rules.punchToolsMm,
                MaterialRates.forCatalog(rules).sortedBy { it.name }.joinToString("\n") { material ->
                    "${material.name}|${material.euroPerKg}|${material.byThickness.toSortedMap().entries.joinToString(";") { "${it.key}:${it.value}" }}"
                },
                equipmentFingerprint,
            ).forEach { appendFingerprintValue(it) }

            // These entries are added only when they differ from true or blank, so leaving them at
            // those values adds nothing to the hash. The "name=" prefixes keep one present field
            // from matching a different one.
            listOf(
                if (!rules.fastReleased) "fastReleased=false" else null,
                if (!rules.expressReleased) "expressReleased=false" else null,
                rules.pickupLogisticsCents.takeIf(String::isNotBlank)?.let { "pickupLogisticsCents=$it" },
                rules.deliveryDays.takeIf(String::isNotBlank)?.let { "deliveryDays=$it" },
                rules.engraveSpeedMmMin.takeIf(String::isNotBlank)?.let { "engraveSpeedMmMin=$it" },
                rules.engraveAreaMm2Min.takeIf(String::isNotBlank)?.let { "engraveAreaMm2Min=$it" },
                rules.engraveTextSecPerChar.takeIf(String::isNotBlank)?.let { "engraveTextSecPerChar=$it" },
                rules.engraveHourCents.takeIf(String::isNotBlank)?.let { "engraveHourCents=$it" },
                rules.engraveMachine.takeIf(String::isNotBlank)?.let { "engraveMachine=$it" },
                rules.kFactorRule.takeIf(String::isNotBlank)?.let { "kFactorRule=$it" },
            ).filterNotNull().forEach { appendFingerprintValue(it) }
        }.let(::digest)
    }

    // Length prefix keeps adjacent values from running into each other.
    private fun StringBuilder.appendFingerprintValue(value: String) {
        // Example: values "a","bc" give "1:a\n2:bc\n", while "ab","c" give "2:ab\n1:c\n", so the
        // two digests differ. The length is counted in UTF-16 chars.
        append(value.length).append(':').append(value).append('\n')
    }

    /**
     * toByteArray() encodes as UTF-8. "%02x" formats each signed byte as two lowercase hex digits,
     * giving a 64-character string.
     */
    private fun digest(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { byte -> "%02x".format(byte) }
}
