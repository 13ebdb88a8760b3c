package com.selnotra.app.domain

import kotlin.math.max

/**
 * Suitability of the bundled generic catalog for a concrete quote task.
 */
object CatalogFit {

    /** A machine list with at least this many active press brakes is treated as a catalog dump. */
    fun isCatalogDump(machines: List<MachineProfile>): Boolean {
        // A machine counts only if it is an active press brake with a quantity above zero.
        return machines.count {
            it.kind == MachineKind.PRESS_BRAKE && it.quantity > 0 && it.active
        } >= 80
    }

    /**
     * The active machines with a quantity; empty when the list is a catalog dump.
     */
    fun park(machines: List<MachineProfile>): List<MachineProfile> {
        // A dump gives no park at all rather than a trimmed one.
        if (isCatalogDump(machines)) return emptyList()
        return machines.filter { it.quantity > 0 && it.active }
    }

    /** Press brakes from the bundled catalog that can make the bend (length + tonnage). */
    fun brakes(draft: QuoteDraft): List<MachineProfile> {
        // Accepts a comma decimal. Blank or unparsable input gives 0, which turns the length
        // filter off.
        val length = draft.bendLengthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        // Size the tool to the bend length so a long brake job is not limited by
        // the sample die length.
        var tool = suggestedTool(draft)
        if (length > tool.availableLengthMm) {
            tool = tool.copy(availableLengthMm = Math.ceil(length).toInt())
        }
        val force = PressForceCalculator.calculateTons(draft, tool)
        // Allows 1 mm and 0.5 t of slack. A length or force of 0 or less removes that limit.
        val fitting = machineCatalog.filter { p ->
            p.kind == MachineKind.PRESS_BRAKE &&
                (length <= 0.0 || p.workingLengthMm + 1 >= length) &&
                (force <= 0.0 || p.forceTons + 0.5 >= force)
        }
        // Keep the two smallest adequate press brakes per maker.
        return slimByMaker(fitting, compareBy({ it.workingLengthMm }, { it.forceTons }))
    }

    /** A catalog press-brake tool, derived from the bend: the closest punch radius + a
     *  die long enough for the bend length (ceiled). */
    fun suggestedTool(draft: QuoteDraft): ToolSetup {
        val radius = draft.bendRadiusMm.replace(',', '.').toDoubleOrNull()
        val length = draft.bendLengthMm.replace(',', '.').toDoubleOrNull()
        val demandLength = Math.ceil(length ?: 0.0).toInt()
        // If the radius is blank or unparsable, the first sample tool is used.
        val base = if (radius != null) sampleTools.minByOrNull { kotlin.math.abs(it.punchRadiusMm - radius) }
        else sampleTools.firstOrNull()
        val anchor = base ?: sampleTools[1]
        return anchor.copy(
            name = "Katalog ${anchor.name}",
            availableLengthMm = maxOf(anchor.availableLengthMm, demandLength),
            quantity = 1,
            equipmentOrigin = "SUGGESTED",
        )
    }

    /** Laser cutters that fit the part sheet thickness and envelope. */
    fun lasers(draft: QuoteDraft): List<MachineProfile> {
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val width = draft.geometryWidthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val height = draft.geometryHeightMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val bend = draft.bendLengthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        // The largest of width, height and bend length must fit the laser's working length.
        val needEnvelope = max(width, max(height, bend))
        val compatible = machineCatalog.filter { p ->
            p.kind == MachineKind.LASER &&
                (thickness <= 0.0 || p.maxThicknessMm <= 0.0 || thickness <= p.maxThicknessMm) &&
                (needEnvelope <= 0.0 || needEnvelope <= p.workingLengthMm + 1)
        }
        return slimByMaker(resident = compatible, sizeOrder = compareBy({ it.workingLengthMm }, { it.laserPowerKw }))
    }

    /**
     * Keeps only the two first machines per maker in the given size order,
     * with makers in sorted order.
     */
    private fun slimByMaker(
        resident: List<MachineProfile>,
        sizeOrder: Comparator<MachineProfile>,
    ): List<MachineProfile> {
        // For example, five fitting brakes from one maker are cut to its two smallest.
        val perMaker = 2
        return resident
            .groupBy { it.maker }
            .toSortedMap() // deterministic across makers, not first emission order
            .values
            .flatMap { group -> group.sortedWith(sizeOrder).take(perMaker) }
    }
}
