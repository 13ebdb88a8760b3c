/*
 * Builds the default catalog of add-on services and provides pure helpers to create custom
 * services, turn RAL codes into color options, archive options, check services and whole catalogs,
 * and summarize catalog changes. Every function returns new values and keeps no shared state.
 * configurationProblems gathers all German problem messages for a service and uses allowedFinishes
 * together with the group ids below. blockingProblems picks some of those messages by their exact
 * text. catalogProblems checks dependencies between services and uses AddOnNetwork.cycle to find
 * loops.
 */
package com.selnotra.app.domain

import java.math.BigDecimal

/**
 * Default catalog, validation and editing helpers for add-on services.
 */
object AddOnCatalogs {

    /**
     * Group ids that configurationProblems and allowedFinishes look for; they must match the
     * literal ids "ral" and "finish" used in defaultServices and the group part of exclusion
     * references such as "finish:matt".
     */
    const val RAL_GROUP = "ral"
    const val FINISH_GROUP = "finish"
    const val NO_RAL_COLOR = "Derzeit ist keine RAL-Farbe freigegeben. Bitte wenden Sie sich an den Betrieb."

    /**
     * Starting catalog of add-on services.
     */
    fun defaultServices(): List<AddOnService> {
        // Turns id-to-label pairs into options in the given order, with every other option field
        // at its default.
        fun opts(vararg labels: Pair<String, String>) = labels.map { (id, label) -> AddOnOption(id, label) }
        // The two RAL groups and the pretreatment group start without options; ralOptions can fill
        // a color list. For a required RAL group, configurationProblems reports an enabled service
        // with an empty color group as "keine Farbe angelegt".
        return listOf(
            AddOnService(
                id = "welding", kind = AddOnKind.WELDING,
                unit = AddOnUnit.METER,
                optionGroups = listOf(
                    AddOnOptionGroup(
                        id = "process", label = "Schweißverfahren", required = true,
                        options = opts("mig-mag" to "MIG/MAG", "wig" to "WIG"),
                    ),
                ),
            ),
            AddOnService(
                id = "powder-coating", kind = AddOnKind.POWDER_COATING,
                unit = AddOnUnit.SQUARE_METER,
                optionGroups = listOf(
                    AddOnOptionGroup("ral", "RAL-Farbe", required = true),
                    AddOnOptionGroup(
                        "finish", "Oberfläche", required = true,
                        options = opts("matt" to "Matt", "satin" to "Seidenmatt", "gloss" to "Glänzend", "texture" to "Struktur"),
                    ),
                    AddOnOptionGroup(
                        "sides", "Beschichtung", required = true,
                        options = opts("one-side" to "Einseitig", "both-sides" to "Beidseitig"),
                    ),
                    AddOnOptionGroup("pretreatment", "Vorbehandlung", required = false),
                ),
            ),
            AddOnService(
                id = "painting", kind = AddOnKind.PAINTING,
                unit = AddOnUnit.SQUARE_METER,
                optionGroups = listOf(
                    AddOnOptionGroup("ral", "RAL-Farbe", required = true),
                    AddOnOptionGroup(
                        "finish", "Oberfläche", required = true,
                        options = opts("matt" to "Matt", "satin" to "Seidenmatt", "gloss" to "Glänzend", "texture" to "Struktur"),
                    ),
                ),
            ),
            AddOnService(
                id = "galvanizing", kind = AddOnKind.GALVANIZING, unit = AddOnUnit.KILOGRAM,
                optionGroups = listOf(
                    AddOnOptionGroup(
                        id = "process", label = "Verfahren", required = true,
                        options = opts("hot-dip" to "Feuerverzinken", "electro" to "Galvanisch verzinken"),
                    ),
                ),
            ),
            AddOnService(
                id = "grinding", kind = AddOnKind.GRINDING, unit = AddOnUnit.PIECE,
                optionGroups = listOf(
                    AddOnOptionGroup(
                        id = "process", label = "Bearbeitung", required = true,
                        options = opts("deburr" to "Entgraten", "grind" to "Schleifen"),
                    ),
                ),
            ),
            AddOnService(id = "assembly", kind = AddOnKind.ASSEMBLY, unit = AddOnUnit.HOUR),
            AddOnService(id = "turning", kind = AddOnKind.TURNING, unit = AddOnUnit.PIECE),
            AddOnService(id = "milling", kind = AddOnKind.MILLING, unit = AddOnUnit.PIECE),
        )
    }

    /**
     * Makes a custom service whose id is not yet taken; a name that is blank after trimming falls
     * back to the CUSTOM kind's label.
     */
    fun newCustomService(existing: List<AddOnService>, name: String): AddOnService {
        // Starts from the number of custom services plus one, so ids stay short even after
        // deletions.
        var n = existing.count { it.kind == AddOnKind.CUSTOM } + 1
        // Skips ids that are taken. Example: existing custom-1 and custom-3 give n = 3, which is
        // taken, so the result is "custom-4".
        while (existing.any { it.id == "custom-$n" }) n++
        return AddOnService(id = "custom-$n", kind = AddOnKind.CUSTOM, name = name.trim().ifBlank { AddOnKind.CUSTOM.label })
    }

    /**
     * The four-digit RAL code in [input], or null when [input] is not one.
     * Tolerates an optional `RAL` prefix and surrounding whitespace and
     * rejects everything else.
     */
    fun ralCode(input: String): String? =
        Regex("""(?i)^\s*(?:ral\s*)?([1-9]\d{3})\s*$""").matchEntire(input)?.groupValues?.get(1)

    /**
     * Adds an option for every RAL code found in [input] that is not yet in
     * [existing]; all new options share the given prices and settings.
     */
    fun ralOptions(
        input: String,
        existing: List<AddOnOption>,
        unitPriceCents: String = "",
        priceGroup: String = "",
        addPerUnitCents: String = "",
        colorName: String = "",
        minimumCents: String = "",
        flatSurchargeCents: String = "",
        excludes: List<String> = emptyList(),
        customerVisible: Boolean = true,
    ): List<AddOnOption> {
        // Seeded with the existing ids, so codes that are already present are skipped and a code
        // repeated in the input is added only once.
        val ids = existing.map { it.id }.toMutableSet()
        // Unlike ralCode, this pattern has no anchors and finds every code in free text. Example:
        // "RAL 9005, 7016 ral9005" yields 9005 and 7016, and the second 9005 is dropped. Any run
        // of four digits whose first digit is not 0 counts, so "12345" yields only 1234.
        val added = Regex("""(?i)(?:ral\s*)?([1-9]\d{3})""")
            .findAll(input)
            .mapNotNull { match ->
                val code = match.groupValues[1]
                val id = "ral-$code"
                // Set.add returns false for an id that is already present, and mapNotNull drops
                // that match.
                if (!ids.add(id)) return@mapNotNull null
                // Price fields are copied as raw strings without parsing; configurationProblems
                // reports any that are not numbers. The color name is trimmed and cut to 80
                // characters.
                AddOnOption(
                    id = id,
                    label = "RAL $code",
                    enabled = true,
                    unitPriceCents = unitPriceCents,
                    flatSurchargeCents = flatSurchargeCents,
                    priceGroup = priceGroup,
                    addPerUnitCents = addPerUnitCents,
                    excludes = excludes,
                    colorName = colorName.trim().take(80),
                    minimumCents = minimumCents,
                    customerVisible = customerVisible,
                )
            }
        // Existing options keep their order and come first; new ones follow in input order.
        return existing + added.toList()
    }

    /** Enabled finishes that [color] does not exclude. */
    fun allowedFinishes(service: AddOnService, color: AddOnOption): List<AddOnOption> {
        // Without a finish group there is nothing to choose, so the result is empty.
        val finish = service.optionGroups.firstOrNull { it.id == FINISH_GROUP } ?: return emptyList()
        // Exclusions use the "groupId:optionId" form, so a color blocks matt with the entry
        // "finish:matt". Disabled finishes never count.
        return finish.enabledOptions.filterNot { "finish:${it.id}" in color.excludes }
    }

    /**
     * Archiving also disables the option. Unarchiving leaves enabled unchanged, so an archived
     * option stays disabled until it is enabled again.
     */
    fun archived(option: AddOnOption, archive: Boolean): AddOnOption =
        if (archive) option.copy(enabled = false, archived = true) else option.copy(archived = false)

    /** Problems in the settings of [service], each listed once. */
    fun configurationProblems(service: AddOnService): List<String> {
        // Messages are collected in check order; the same text can be added several times and is
        // removed once at the end.
        val problems = buildList {
            // Blank means not set and passes. Any other text must parse with AddOnNumbers.parse.
            // The check is used for counts, minutes and dimensions as well as money.
            fun money(label: String, value: String) {
                if (value.isNotBlank() && AddOnNumbers.parse(value) == null) {
                    add("$label ist keine gültige Zahl")
                }
            }
            money("Preis je Einheit", service.unitPriceCents)
            money("Stundensatz", service.hourlyRateCents)
            money("Minuten je Stück", service.minutesPerPiece)
            money("Rüstkosten", service.setupCents)
            money("Mindestpreis", service.minimumCents)
            money("Mindestmenge", service.minPieces)
            money("Höchstmenge", service.maxPieces)
            money("Mindeststärke", service.minThicknessMm)
            money("Höchststärke", service.maxThicknessMm)
            money("Max. Länge", service.maxLengthMm)
            money("Max. Breite", service.maxWidthMm)
            money("Max. Höhe", service.maxHeightMm)
            // Days go through AddOnNumbers.days, which per the message accepts only whole working
            // days.
            if (service.processingDays.isNotBlank() && AddOnNumbers.days(service.processingDays) == null)
                add("Bearbeitungszeit ist keine ganze Zahl von Arbeitstagen")
            if (service.waitingDays.isNotBlank() && AddOnNumbers.days(service.waitingDays) == null)
                add("Wartezeit ist keine ganze Zahl von Arbeitstagen")
            service.tiers.forEach { tier ->
                val quantity = AddOnNumbers.parse(tier.fromAmount)
                val discount = AddOnNumbers.parse(tier.discountPercent)
                // A tier fails when either field does not parse or the discount is above 100;
                // exactly 100 passes.
                if (quantity == null || discount == null || discount > BigDecimal(100))
                    add("Mengenstaffel ist unvollständig")
            }
            // A surcharge with a blank label is reported. Its three values share one message text,
            // so several bad values in it give one problem after distinct.
            service.surcharges.forEach { surcharge ->
                if (surcharge.label.isBlank()) add("Zuschlag ohne Bezeichnung")
                listOf(surcharge.perOrderCents, surcharge.perUnitCents, surcharge.percent)
                    .forEach { value -> money("Zuschlag ${surcharge.label}", value) }
            }
            // Covers options of every group, including disabled ones.
            service.optionGroups.flatMap { it.options }.forEach { option ->
                money("Preis ${option.label}", option.unitPriceCents)
                money("Zuschlag ${option.label}", option.surchargePercent)
                money("Zuschlag ${option.label}", option.flatSurchargeCents)
                money("Zuschlag ${option.label}", option.addPerUnitCents)
                money("Zuschlag ${option.label}", option.perPieceCents)
                money("Mindestpreis ${option.label}", option.minimumCents)
            }
            // Checks perPieceCents in a second pass; only the order of the messages depends on it.
            service.surcharges.forEach { surcharge ->
                money("Zuschlag ${surcharge.label}", surcharge.perPieceCents)
            }
            // A material price must name a group from the material catalog.
            service.materialPrices.forEach { price ->
                money("Preis ${price.group}", price.unitPriceCents)
                // The group name is matched against materialCatalog ignoring case.
                if (materialCatalog.none { it.group.equals(price.group, ignoreCase = true) })
                    add("Werkstoffgruppe ${price.group} ist nicht im Katalog")
            }
            // The group identifies a price, so each may appear only once.
            val groups = service.materialPrices.map { it.group.lowercase() }
            // Lowercasing makes "S235" and "s235" count as the same group.
            if (groups.distinct().size != groups.size) add("Werkstoffgruppe doppelt angegeben")
            // A blank day count is fine here; a blank day count with a surcharge set is caught
            // below.
            listOf(service.fastDays to "Schnell", service.expressDays to "Express").forEach { (days, stage) ->
                if (days.isNotBlank() && AddOnNumbers.days(days) == null)
                    add("Eilstufe $stage: ganze Arbeitstage eingeben")
            }
            money("Zuschlag Schnell", service.fastSurchargePercent)
            money("Zuschlag Express", service.expressSurchargePercent)
            // A surcharge needs a day count to tell when that rush stage applies.
            if (service.fastSurchargePercent.isNotBlank() && service.fastDays.isBlank())
                add("Eilstufe Schnell: Arbeitstage fehlen")
            if (service.expressSurchargePercent.isNotBlank() && service.expressDays.isBlank())
                add("Eilstufe Express: Arbeitstage fehlen")
            // Option prices replace the unit price, so only one single-choice
            // group may carry them.
            val replacementGroups = service.optionGroups
                .filter { group -> group.enabledOptions.any { it.unitPriceCents.isNotBlank() } }
            // Only enabled options count. Example: two groups that each have one priced option, or
            // a single multiple-choice group with a priced option, both give this message.
            if (replacementGroups.size > 1 ||
                replacementGroups.any { it.multiple }
            ) add("Ersatzpreise sind nur in einer Variantengruppe mit Einzelauswahl möglich")
            // Every exclusion must name an existing option other than itself.
            val allOptions = service.optionGroups.flatMap { group ->
                group.options.map { "${group.id}:${it.id}" }
            }.toSet()
            // References are checked against every option, including disabled ones. A reference to
            // the option itself is always known, so it reaches the second branch.
            service.optionGroups.forEach { group ->
                group.options.forEach { option ->
                    option.excludes.forEach { ref ->
                        when {
                            ref !in allOptions -> add("${option.label}: unbekannter Ausschluss")
                            ref == "${group.id}:${option.id}" -> add("${option.label}: schließt sich selbst aus")
                        }
                    }
                }
            }
            // An enabled service needs a price source for its unit; material
            // prices count as one.
            if (service.enabled) {
                // HOUR needs an hourly rate or material prices. Other units also accept a required
                // single-choice group where every enabled option carries its own price, because
                // the customer must then pick one priced option.
                val priced = when (service.unit) {
                    AddOnUnit.HOUR ->
                        service.hourlyRateCents.isNotBlank() ||
                            service.materialPrices.isNotEmpty()
                    else -> service.unitPriceCents.isNotBlank() ||
                        service.materialPrices.isNotEmpty() ||
                        service.optionGroups.any { group ->
                            group.required && !group.multiple &&
                                group.enabledOptions.isNotEmpty() &&
                                group.enabledOptions.all { it.unitPriceCents.isNotBlank() }
                        }
                }
                // The message names the missing field that fits the unit.
                if (!priced) add(if (service.unit == AddOnUnit.HOUR) "Stundensatz fehlt" else "Preis je Einheit fehlt")
                // An enabled service needs a processing or waiting time.
                if (service.processingDays.isBlank() && service.waitingDays.isBlank())
                    add("Bearbeitungs- und Wartezeit fehlen")
                // A required group with options needs at least one enabled.
                service.optionGroups
                    .filter { it.required && it.options.isNotEmpty() && it.enabledOptions.isEmpty() }
                    .forEach { add("${it.label}: keine Variante freigegeben") }
                // A required color group needs colors that customers can pick.
                service.optionGroups.filter {
                    // The group has enabled colors, but none of them is offered to customers.
                    it.id == RAL_GROUP && it.required && it.enabledOptions.isNotEmpty() &&
                        it.customerOptions.isEmpty()
                }.forEach { add("${it.label}: keine Farbe für Kunden freigegeben") }
                // Checks all options, not only enabled ones, so this message and the one above it
                // do not overlap.
                service.optionGroups.filter {
                    it.id == RAL_GROUP && it.required && it.options.isEmpty()
                }.forEach { add("${it.label}: keine Farbe angelegt") }
                // With a required finish, every customer color must allow at
                // least one finish.
                val finish = service.optionGroups.firstOrNull { it.id == FINISH_GROUP }
                // Only a required finish group with enabled finishes can leave a color without any
                // allowed finish.
                if (finish != null && finish.required && finish.enabledOptions.isNotEmpty()) {
                    service.optionGroups.filter { it.id == RAL_GROUP }
                        .flatMap { it.customerOptions }
                        .filter { allowedFinishes(service, it).isEmpty() }
                        .forEach {
                            add("${it.label}: keine Oberfläche erlaubt – Kunden können diese Farbe nicht bestellen")
                        }
                }
            }
        }
        // Removes repeated messages, for example from several options that share a label.
        return problems.distinct()
    }

    /**
     * Problems that block an enabled service: option prices outside a single
     * single-choice group and exclusions of unknown options.
     */
    fun blockingProblems(service: AddOnService): List<String> =
        if (!service.enabled) emptyList()
        else configurationProblems(service).filter {
            // Matches message texts exactly, so rewording either message in configurationProblems
            // removes it from the blocking set. A disabled service never blocks.
            it == "Ersatzpreise sind nur in einer Variantengruppe mit Einzelauswahl möglich" ||
                it.endsWith(": unbekannter Ausschluss")
        }

    /**
     * Problems of the catalog as a whole: dependencies on unknown services or
     * on the service itself, and cycles in the processing order.
     */
    fun catalogProblems(catalog: AddOnCatalog): List<String> = buildList {
        // Ids of all services, used to find dependencies that point to no known service.
        val ids = catalog.services.map { it.id }.toSet()
        catalog.services.forEach { service ->
            if (service.dependsOn.orEmpty().any { it != "part" && it !in ids })
                add("Reihenfolge: ${service.name} wartet auf eine unbekannte Bearbeitung")
            // A service may not wait on itself.
            if (service.id in service.dependsOn.orEmpty())
                // Added in addition to any cycle message below, which distinct does not merge
                // because the texts differ.
                add("Reihenfolge: ${service.name} kann nicht auf sich selbst warten")
        }
        // A non-empty result from AddOnNetwork.cycle is a list of service ids; each is shown by
        // its name, or by the id when no service has it.
        AddOnNetwork.cycle(catalog.services).takeIf { it.isNotEmpty() }?.let { cycle ->
            add("Reihenfolge bildet einen Kreis: " + cycle.joinToString(" → ") { catalog.service(it)?.name ?: it })
        }
    }.distinct()

    /** Brings an existing shop into the current pricing model. */
    fun withCurrentPricingModel(catalog: AddOnCatalog): AddOnCatalog =
        catalog.copy(services = catalog.services.map { it.copy(pricingModel = AddOnPricing.CURRENT_MODEL) })

    /**
     * Services whose pricing model predates the current one.
     */
    fun legacyServices(catalog: AddOnCatalog): List<AddOnService> =
        catalog.services.filter { it.pricingModel < AddOnPricing.CURRENT_MODEL }

    /**
     * A short summary of the service changes between [before] and [after].
     */
    fun changeSummary(before: AddOnCatalog, after: AddOnCatalog): String {
        // Services are listed in the order of after, followed by those removed from before.
        val lines = buildList {
            after.services.forEach { service ->
                val old = before.service(service.id)
                when {
                    old == null -> add("${service.name}: neu")
                    // A change of enabled is reported instead of "geändert", even when other
                    // fields changed too.
                    old.enabled != service.enabled ->
                        add("${service.name}: ${if (service.enabled) "aktiviert" else "deaktiviert"}")
                    // Any other difference found by equals is reported without details.
                    old != service -> add("${service.name}: geändert")
                }
            }
            // Services in before whose id is missing from after count as removed.
            before.services.filter { after.service(it.id) == null }.forEach {
                add("${it.name}: entfernt")
            }
        }
        // With no lines the joined string is empty and becomes "keine Änderung".
        return lines.joinToString("; ").ifBlank { "keine Änderung" }
    }

}
