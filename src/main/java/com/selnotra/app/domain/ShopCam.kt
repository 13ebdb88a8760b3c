/*
 * Builds a plain-text CAM preparation program from a quote draft, optional machine and tool
 * profiles, and a next-layer config. The planned bend sequence drives both the slot's local
 * readiness and the per-operation program lines. The result bundles steps, labels, text and slot.
 */
package com.selnotra.app.domain

object ShopCam {
    fun program(
        draft: QuoteDraft,
        machine: MachineProfile? = null,
        tool: ToolSetup? = null,
        config: NextLayerConfig = NextLayerConfig(),
    ): CamProgram {
        val sequence = BendSequencePlanner.plan(draft, machine = machine, tool = tool)
        // Blank or null maker and model parts are dropped; for example, maker "X" with a blank
        // model gives "X".
        val machineLabel = listOfNotNull(machine?.maker, machine?.model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        val toolLabel = tool?.name.orEmpty()
        // Local readiness needs at least one planned step or a non-blank file name.
        val slot = NextLayer.slot(
            kind = NextLayerKind.CAM,
            rawUrl = config.camUrl,
            localReady = sequence.isNotEmpty() || draft.fileName.isNotBlank(),
        )
        val program = buildString {
            appendLine("SelnoTra CAM-Vorbereitung")
            // An armed slot prints its endpoint; otherwise the header names the local adapter.
            appendLine(if (slot.remoteArmed) "Ziel: ${slot.endpoint}" else "Adapter: lokal")
            if (machineLabel.isNotBlank()) appendLine("Maschine: $machineLabel")
            if (toolLabel.isNotBlank()) appendLine("Werkzeug: $toolLabel")
            appendLine("Datei: ${draft.fileName.ifBlank { "-" }}")
            if (sequence.isEmpty()) {
                appendLine("Keine Kantfolge. CAM-Dienst kann denselben Entwurf später übernehmen.")
            } else {
                appendLine("Folgen: ${BendSequencePlanner.summary(draft)}")
                // Each step prints its operation, bend number, direction and both flange lengths,
                // adding the tooling label only when toolingHit is set.
                sequence.forEach { op ->
                    appendLine(
                        "OP ${op.operation} W${op.bendNumber} ${op.direction} " +
                            "L${GeometryFormat.mm(op.leftFlangeMm)} R${GeometryFormat.mm(op.rightFlangeMm)}" +
                            if (op.toolingHit) " · ${op.toolingLabel()}" else "",
                    )
                }
            }
            // This line is written whatever the slot state.
            appendLine("Maschinenbereit: nein (lokaler Adapter).")
        }.trimEnd()

        // The result always reports machineReady as false, even when the slot is armed; the slot's
        // own state is carried only in slot.
        return CamProgram(
            steps = sequence,
            machineLabel = machineLabel,
            toolLabel = toolLabel,
            programText = program,
            machineReady = false,
            slot = slot,
        )
    }
}
