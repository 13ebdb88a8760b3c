package com.selnotra.app.ui

import com.selnotra.app.domain.GeometryFormat
import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.ManufacturerCatalog
import com.selnotra.app.domain.ToolSetup

/** Sets [qty] of a catalog tool in the park: replaced by name, added when new, dropped at 0 or below. */
fun upsertTool(tools: List<ToolSetup>, catalog: ToolSetup, qty: Int): List<ToolSetup> {
    val rest = tools.filterNot { it.name == catalog.name }
    if (qty <= 0) return rest
    val updated = ManufacturerCatalog.withQuantity(catalog, qty)
    val index = tools.indexOfFirst { it.name == catalog.name }
    return if (index < 0) tools + updated else tools.toMutableList().also { it[index] = updated }
}

/** Model family: the words of the model name before the first one with a digit ("TruBend 5130" → "TruBend"). */
fun machineFamily(model: String): String {
    val words = model.trim().split(Regex("\\s+"))
    val named = words.takeWhile { word -> word.none { it.isDigit() } }.joinToString(" ")
    return named.ifBlank { words.first().takeWhile { it.isLetter() }.ifBlank { model.trim() } }
}

/** Maker, article and form of a catalog segment; null for tools that are not in the catalog. */
fun catalogToolSubtitle(tool: ToolSetup): String? {
    val entry = ManufacturerCatalog.entry(tool.name) ?: return null
    return listOf(
        listOf(entry.maker, entry.article).filter { it.isNotBlank() }.joinToString(" "),
        if (entry.type == "PUNCH") "R${GeometryFormat.mm(tool.punchRadiusMm)}" else "V${GeometryFormat.mm(tool.dieOpeningMm)}",
        if (entry.heightMm > 0.0) "H ${GeometryFormat.mm(entry.heightMm)} mm" else "",
        if (entry.angleDeg > 0.0) "${GeometryFormat.mm(entry.angleDeg)}°" else "",
        "${entry.segmentLengthMm} mm",
    ).filter { it.isNotBlank() }.joinToString(" · ")
}

/** Detail lines of a machine card below its [summary]: name and place, envelope, rates, origin. */
fun machineInventoryDetails(machine: MachineProfile, summary: String): List<String> = buildList {
    add(summary)
    listOf(machine.internalName, machine.location).filter { it.isNotBlank() }.joinToString(" · ").let { if (it.isNotBlank()) add(it) }
    if (machine.kind == MachineKind.PRESS_BRAKE) {
        add(
            listOf(
                if (machine.daylightMm > 0.0) "Öffnung ${GeometryFormat.mm(machine.daylightMm)} mm" else "Öffnung nicht hinterlegt",
                if (machine.throatDepthMm > 0.0) "Ausladung ${GeometryFormat.mm(machine.throatDepthMm)} mm" else "Ausladung nicht hinterlegt",
                machine.toolingSystem,
            ).joinToString(" · "),
        )
    }
    if (machine.hourlyRateCents.isNotBlank()) add("Stundensatz ${machine.hourlyRateCents} ct/h")
    if (machine.equipmentOrigin.isNotBlank()) add("Herkunft ${machine.equipmentOrigin}")
}
