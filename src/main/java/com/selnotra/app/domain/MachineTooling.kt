package com.selnotra.app.domain

import kotlin.math.abs

/** Typical daylight and throat depth of a press brake whose profile leaves them out (mm). */
internal const val TYPICAL_DAYLIGHT_MM = 420.0
internal const val TYPICAL_THROAT_MM = 420.0

/**
 * A press brake without daylight or throat depth gets typical values, so collision checks can
 * run; given values and other machine kinds stay as they are. Applying it twice changes nothing.
 */
fun MachineProfile.withTypicalEnvelope(): MachineProfile =
    if (kind != MachineKind.PRESS_BRAKE) this else copy(
        daylightMm = daylightMm.takeIf { it > 0.0 } ?: TYPICAL_DAYLIGHT_MM,
        throatDepthMm = throatDepthMm.takeIf { it > 0.0 } ?: TYPICAL_THROAT_MM,
    )

@JvmName("typicalEnvelopeOf")
fun withTypicalEnvelope(machine: MachineProfile): MachineProfile = machine.withTypicalEnvelope()

/**
 * A tool fits a machine when its tooling system is among the machine's ("A|B" lists several);
 * "Universal" or a blank system on either side fits everything.
 */
fun MachineProfile.isToolCompatible(tool: ToolSetup): Boolean {
    val toolSystem = tool.toolingSystem.trim()
    if (toolSystem.isBlank() || toolSystem.equals("Universal", ignoreCase = true)) return true
    val systems = toolingSystem.split('|').map { it.trim() }.filter { it.isNotBlank() }
    if (systems.isEmpty() || systems.any { it.equals("Universal", ignoreCase = true) }) return true
    return systems.any { it.equals(toolSystem, ignoreCase = true) }
}

@JvmName("toolCompatibleWith")
fun isToolCompatible(machine: MachineProfile, tool: ToolSetup): Boolean = machine.isToolCompatible(tool)

private fun ToolSetup.isPunchOnly() = punchRadiusMm > 0.0 && dieOpeningMm <= 0.0
private fun ToolSetup.isDieOnly() = dieOpeningMm > 0.0 && punchRadiusMm <= 0.0

/**
 * A punch segment and a die segment of the park joined to one usable "Punch + Die" setup (the
 * form ErsatzChoice.inShopPark recognises). The die opening nearest 8 × thickness is taken.
 * Null when [picked] is already a complete tool or the park holds no matching half.
 */
fun shopReadyTool(compatible: List<ToolSetup>, picked: ToolSetup, thicknessMm: Double): ToolSetup? {
    if (!picked.isPunchOnly() && !picked.isDieOnly()) return null
    val punch = if (picked.isPunchOnly()) picked else compatible.firstOrNull { it.isPunchOnly() } ?: return null
    val dies = compatible.filter { it.isDieOnly() }
    val die = if (picked.isDieOnly()) picked else if (thicknessMm > 0.0) {
        dies.minByOrNull { abs(it.dieOpeningMm - thicknessMm * 8.0) }
    } else {
        dies.firstOrNull()
    } ?: return null
    val confirmed = EquipmentTrust.confirmedTool(punch.equipmentOrigin) && EquipmentTrust.confirmedTool(die.equipmentOrigin)
    val loads = listOf(punch.maxForceTonsPerMeter, die.maxForceTonsPerMeter).filter { it > 0.0 }
    return ToolSetup(
        name = "${punch.name} + ${die.name}",
        punchRadiusMm = punch.punchRadiusMm,
        dieOpeningMm = die.dieOpeningMm,
        maxForceTonsPerMeter = loads.minOrNull() ?: 0.0,
        availableLengthMm = minOf(punch.availableLengthMm, die.availableLengthMm),
        validated = punch.validated && die.validated,
        quantity = minOf(punch.quantity, die.quantity),
        toolingSystem = punch.toolingSystem,
        equipmentOrigin = if (confirmed) punch.equipmentOrigin else "SUGGESTED",
        machineIds = punch.machineIds,
    )
}

/** The tool a bend runs with: the active tool, completed from the stocked park when it is only a punch or a die. */
fun resolveBendTool(tools: List<ToolSetup>, activeTool: ToolSetup?): ToolSetup? {
    val active = activeTool ?: return null
    return shopReadyTool(tools.filter { it.quantity > 0 }, active, 0.0) ?: active
}
