package com.selnotra.app.domain

/**
 * Konsistente Wahl von Biegemaschine und Werkzeug für den Ersatz-Pfad.
 */
object ErsatzChoice {

    /** Quell-Pool für Maschinenersatz: aktive, vorhandene Abkantpressen der Werkstatt, je
     *  Fabrikat/Modell/Arbeitslänge nur einmal. */
    fun brakePool(draft: QuoteDraft, shop: List<MachineProfile>): List<MachineProfile> =
        shop.filter { it.quantity > 0 && it.active && it.kind == MachineKind.PRESS_BRAKE }
            .distinctBy { "${it.maker}|${it.model}|${it.workingLengthMm}" }

    /** Gewählte Biegemaschine: Label (erst Werkstatt, dann Katalog) → Index → erste Werkstattmaschine. */
    fun chosenBrake(draft: QuoteDraft, shop: List<MachineProfile>): MachineProfile? {
        val shopBrakes = shop.filter { it.quantity > 0 && it.active && it.kind == MachineKind.PRESS_BRAKE }
        val chosen =
            draft.decisionMachineLabel.trim().takeIf { it.isNotBlank() }?.let { label ->
                shopBrakes.firstOrNull { "${it.maker} ${it.model}" == label }
                    ?: CatalogFit.brakes(draft)
                        .firstOrNull { "${it.maker} ${it.model}" == label && it.kind == MachineKind.PRESS_BRAKE }
            }
                ?: shopBrakes.getOrNull(draft.machineIndex.coerceAtLeast(0))
                ?: shopBrakes.firstOrNull()
                ?: return null
        // Null is returned only when the label matches nothing and the shop has no active press
        // brake.
        return chosen.withTypicalEnvelope()
    }

    /** Werkzeug in Auswahl-Reihenfolge: Label (Varianten, dann kompatible Werkzeuge) → Index → erstes
     *  kompatibles Werkzeug. Kandidatenbasis = Werkzeugpark, ohne Park das vorgeschlagene Werkzeug. */
    fun chosenTool(draft: QuoteDraft, shopTools: List<ToolSetup>, machine: MachineProfile): ToolSetup {
        val compatible = toolCandidates(draft, shopTools, machine)
        val picked = draft.decisionToolLabel.trim().takeIf { it.isNotBlank() }?.let { label ->
            CollisionAdvice.toolVariants(draft, machine, compatible.first())
                .firstOrNull { it.name == label }
                ?: compatible.firstOrNull { it.name == label }
        } ?: compatible.getOrNull(draft.toolIndex.coerceAtLeast(0)) ?: compatible.first()
        // Accepts a comma decimal, so "1,5" becomes 1.5; unparsable thickness becomes 0.0.
        val thicknessMm = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        // Keeps the picked tool when shopReadyTool finds no replacement.
        return shopReadyTool(compatible, picked, thicknessMm) ?: picked
    }

    /** Die Werkzeuge, aus denen [chosenTool] wählt: die zur Maschine passenden des Parks (ohne Park das
     *  vorgeschlagene Werkzeug); passt keines, alle. */
    fun toolCandidates(draft: QuoteDraft, shopTools: List<ToolSetup>, machine: MachineProfile): List<ToolSetup> {
        val candidates = shopTools.filter { it.quantity > 0 }.ifEmpty {
            listOf(CatalogFit.suggestedTool(draft))
        }
        // If nothing fits the machine, all candidates are kept, and candidates is never empty, so
        // first() in chosenTool cannot fail.
        return candidates.filter { machine.isToolCompatible(it) }.ifEmpty { candidates }
    }

    /** Übernimmt einen Kollisions-Vorschlag als Laser- oder Biege-Ersatz. */
    fun apply(draft: QuoteDraft, shop: List<MachineProfile>, pick: CollisionSuggestion): QuoteDraft =
        if (pick.asLaser) applyLaser(draft, pick.machine)
        else applyBrake(draft, shop, pick.machine, pick.tool)

    /**
     * Werkzeug-Ursprung: eine explizite Nutzerwahl oder ein leerer Park lässt den bisherigen Ursprung
     * stehen; sonst SHOP_CONFIGURED, wenn das Werkzeug im Park liegt, andernfalls SUGGESTED.
     */
    fun originFor(draft: QuoteDraft, tool: ToolSetup, park: List<ToolSetup>): String =
        if (park.isNotEmpty() && draft.toolOrigin != "USER_SELECTED") {
            if (inShopPark(tool, park)) "SHOP_CONFIGURED" else "SUGGESTED"
        } else {
            // An explicit user choice or an empty park keeps the existing origin.
            draft.toolOrigin
        }

    /**
     * Liegt das Werkzeug im Park? Nur bestätigte Werkzeuge zählen. Neben gleichem Namen zählt eine
     * Kombination „Stempel + Gesenk", wenn der Stempel mit gleichem Radius und ein Gesenk mit gleicher
     * Öffnung vorhanden sind.
     */
    fun inShopPark(tool: ToolSetup, park: List<ToolSetup>): Boolean {
        // An unconfirmed tool is never in the park, even when a park entry has the same name.
        if (!EquipmentTrust.confirmedTool(tool.equipmentOrigin)) return false
        val owned = park.filter { it.quantity > 0 && EquipmentTrust.confirmedTool(it.equipmentOrigin) }
        if (owned.any { it.name == tool.name }) return true
        // substringBefore with an empty default yields "" when the name has no " + ", so a tool
        // without exact name match then never counts as owned; "P1 + D16" gives punch "P1".
        val punchName = tool.name.substringBefore(" + ", "").takeIf { it.isNotEmpty() } ?: return false
        val punch = owned.firstOrNull { it.name == punchName && it.punchRadiusMm == tool.punchRadiusMm } ?: return false
        // A park entry with no punch radius (zero or below) and the same opening counts as the
        // matching die.
        val dieOwned = owned.any { it.dieOpeningMm == tool.dieOpeningMm && it.punchRadiusMm <= 0.0 }
        // A punch entry that carries its own die opening equal to the tool's also covers the die.
        val punchDoubles = punch.dieOpeningMm > 0.0 && punch.dieOpeningMm == tool.dieOpeningMm
        return dieOwned || punchDoubles
    }

    /** Übernimmt Ersatzmaschine und -werkzeug; der Maschinenindex zeigt in den Pool, der bei Bedarf
     *  um die gewählte Maschine ergänzt wird. */
    fun applyBrake(
        draft: QuoteDraft,
        shop: List<MachineProfile>,
        machine: MachineProfile,
        tool: ToolSetup,
        /** Werkzeugpark für die Ursprungsbestimmung. */
        park: List<ToolSetup> = emptyList(),
    ): QuoteDraft {
        val pool = brakePool(draft, shop)
        val withTarget =
            if (pool.any { it.maker == machine.maker && it.model == machine.model }) pool else pool + machine
        // The target is always in withTarget, so the index is found; when it was appended to a
        // pool of 3, the index is 3.
        val index = withTarget.indexOfFirst { it.maker == machine.maker && it.model == machine.model }.coerceAtLeast(0)
        // A cut-only draft is widened to BOTH, since a brake step is now chosen.
        val buildsProfile = draft.processScope == ProcessScope.CUT
        return draft.copy(
            decisionMachineLabel = "${machine.maker} ${machine.model}",
            decisionToolLabel = tool.name,
            decisionBasis = "Ersatz ${machine.maker} ${machine.model} \u00b7 ${tool.name}",
            machineIndex = index,
            processScope = if (buildsProfile) ProcessScope.BOTH else draft.processScope,
            toolOrigin = originFor(draft, tool, park),
        ).withoutSpecialProcessConfirmation()
    }

    /** Laser-Variante: Zuschnitt auf dem Laser statt Kanten. */
    fun applyLaser(draft: QuoteDraft, laser: MachineProfile): QuoteDraft =
        draft.copy(
            decisionMachineLabel = "${laser.maker} ${laser.model}",
            decisionBasis = "Laser statt Kanten \u00b7 ${laser.maker} ${laser.model}",
            processScope = ProcessScope.CUT,
        ).withoutSpecialProcessConfirmation()
}
