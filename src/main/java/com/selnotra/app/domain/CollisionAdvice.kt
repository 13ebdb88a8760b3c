/*
 * Turns a bend sequence with tooling collisions into a report: a problem line naming each
 * colliding step, reason sentences per collision type, and collision-free alternatives plus an
 * optional laser. Alternatives are searched in a fixed order: first tool variants on the current
 * machine, then catalog brakes with a fallback tool and its variants. A candidate is accepted only
 * after BendSequencePlanner replans the whole part without a tooling hit. The seen set and the
 * shared suggestions list carry deduplication and the three-entry cap across every consider call.
 */
package com.selnotra.app.domain

import com.selnotra.app.domain.GeometryFormat.mm
import kotlin.math.abs

/**
 * Konkrete Korrekturvorschläge, wenn dieselbe Maschine/Werkzeug-Kombination ein
 * Teil nicht tragen kann. Aber nicht blind "größere Maschine" fordern: erst
 * prüfen, ob ehrliches Profil-/Werkzeug-Wissen schon ausreicht.
 */
object CollisionAdvice {

    /**
     * Returns null when no step hits tooling. The default sequence is planned from the same
     * machine and tool, so a passed-in sequence makes the report describe that sequence instead.
     */
    fun advise(
        draft: QuoteDraft,
        machine: MachineProfile = QuotePipeline.workshopBrake,
        tool: ToolSetup = QuotePipeline.workshopTool,
        sequence: List<BendSequenceStep> = BendSequencePlanner.plan(draft, machine, tool),
    ): CollisionReport? {
        val hits = sequence.filter { it.toolingHit }
        if (hits.isEmpty()) return null

        // Each colliding step becomes one "STEP … trifft …" fragment, and the fragments are joined
        // with middle dots.
        val problem = hits.joinToString(" · ") { "STEP ${it.operation} trifft ${it.toolingLabel()}" }
        val why = whyText(hits, machine, tool)

        val seen = mutableSetOf<String>()
        val suggestions = mutableListOf<CollisionSuggestion>()

        // Tool variants are planned against the machine with typical envelope values filled in.
        // sameMachine in consider still compares only maker and model against the original
        // machine.
        val effectiveMachine = withTypicalEnvelope(machine)
        val toolVariants = toolVariants(draft, effectiveMachine, tool)

        // 1) Mechanische Werkzeug-Korrekturen. Das überschreibt bewusst die
        //    Standardwerkzeugdaten der Maschine, aber immer mit sichtbarem Detail.
        toolVariants.forEach { candidateTool ->
            consider(suggestions, machine, tool, seen, draft, effectiveMachine, candidateTool, "Werkzeug")
        }

        // 2) Wenn Werkzeuge alleine die Lage nicht lösen könnten, erst echte
        //    Maschinen vergleichen. Nicht hier schon Lasern vorziehen.
        if (suggestions.isEmpty() || hits.any { it.housingHit }) {
            // The current machine is excluded by maker and model, and at most eight catalog brakes
            // are tried.
            val machineCandidates = CatalogFit.brakes(draft)
                .map(::withTypicalEnvelope)
                .filterNot { it.maker == effectiveMachine.maker && it.model == effectiveMachine.model }
                .take(8)
            // The fallback tool is the tool of the first accepted suggestion if there is one.
            // Otherwise it is the first variant whose name contains "schwanen", and otherwise the
            // unchanged tool.
            val fallbackTool = suggestions.firstOrNull()?.tool
                ?: toolVariants(draft, effectiveMachine, tool)
                    .firstOrNull { it.name.lowercase().contains("schwanen") }
                ?: tool

            machineCandidates.forEach { candidate ->
                consider(suggestions, machine, tool, seen, draft, candidate, fallbackTool, "Maschine")
                // Variants on a candidate are tried only while fewer than three suggestions exist,
                // and only the first three. The first of these is the fallback tool itself,
                // already in seen, so at most two new tools are replanned.
                if (suggestions.size < 3) {
                    toolVariants(draft, candidate, fallbackTool)
                        .take(3)
                        .forEach { variant ->
                            consider(suggestions, machine, tool, seen, draft, candidate, variant, "Maschine + Werkzeug")
                        }
                }
            }
        }

        // 3) Laser erst ganz am Ende als Ausweg, nicht als Standardlösung.
        val laser = LaserFitChecker.matching(draft, emptyList())
            ?: CatalogFit.lasers(draft).firstOrNull()
        // The laser is appended after the three-entry cap is checked, so a report can hold four
        // suggestions. It keeps the original tool and is flagged asLaser.
        if (laser != null) {
            suggestions += CollisionSuggestion(
                headline = "Laser ${laser.maker} ${laser.model}",
                detail = "Statt kanten · ${laser.workingLengthMm} mm Tisch · " +
                    "${"%.0f".format(laser.laserPowerKw)} kW · bis ${mm(laser.maxThicknessMm)} mm",
                machine = laser,
                tool = tool,
                asLaser = true,
            )
        }

        return CollisionReport(problem, why, suggestions)
    }

    private fun whyText(
        hits: List<BendSequenceStep>,
        machine: MachineProfile,
        tool: ToolSetup,
    ): String {
        // Both early returns give the same message: a zero or negative die opening or punch radius
        // yields no collision reasoning at all.
        val die = tool.dieOpeningMm.takeIf { it > 0 } ?: return "Werkzeug ohne Radius oder Matrizenöffnung — Kollision nicht bewertet."
        val radius = tool.punchRadiusMm.takeIf { it > 0 } ?: return "Werkzeug ohne Radius oder Matrizenöffnung — Kollision nicht bewertet."
        val dieBodyMm = dieBodyHalfMm(tool) * 2.0
        // Each collision type (die, punch, housing) adds at most one sentence, however many steps
        // share it, and the sentences are joined with spaces.
        return buildList {
            if (hits.any { it.dieHit }) add(
                "Ein schon gekanteter Schenkel trifft das Messer (Matrize V${mm(die)}, Körper ${mm(dieBodyMm)} mm). " +
                    "Schmalmesser/Hornmatrize oder andere Reihenfolge."
            )
            if (hits.any { it.punchHit }) add(
                "Ein Schenkel trifft den geraden Stempel R${mm(radius)}. Schwanenhals gibt Platz im Hals."
            )
            if (hits.any { it.housingHit }) {
                val envelope = withTypicalEnvelope(machine)
                // Without a positive opening and throat depth in the profile, the text says
                // typical values were used and shows those taken from withTypicalEnvelope.
                add(
                    if (machine.daylightMm <= 0 || machine.throatDepthMm <= 0) {
                        "Maschinenprofil ohne Öffnung/Ausladung – mit typischen Werten geprüft " +
                            "(Öffnung ${envelope.daylightMm.toInt()} mm · Ausladung ${envelope.throatDepthMm.toInt()} mm). " +
                            "Teil drehen, kurzen Schenkel kanten oder größere Maschine."
                    } else {
                        "Das Blech schlägt ans Gehäuse (Öffnung ${envelope.daylightMm.toInt()} mm · " +
                            "Ausladung ${envelope.throatDepthMm.toInt()} mm). Kantung nach unten oder größere Maschine."
                    },
                )
            }
        }.joinToString(" ")
    }

    /**
     * Builds candidate tools: the base tool first, then three punch/die styles at the base
     * opening, then gooseneck plus narrow die at each other opening. Returns an empty list when
     * radius or opening is not positive or the thickness string does not parse.
     */
    internal fun toolVariants(draft: QuoteDraft, machine: MachineProfile, base: ToolSetup): List<ToolSetup> {
        val system = machine.toolingSystem.ifBlank { base.toolingSystem }
        val radius = base.punchRadiusMm.takeIf { it > 0 } ?: return emptyList()
        val die = base.dieOpeningMm.takeIf { it > 0 } ?: return emptyList()
        // A comma is accepted as decimal separator, so "1,5" parses as 1.5.
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: return emptyList()
        // The last opening is eight times the thickness, clamped to 8..40 mm. For 1.5 mm that
        // gives 12, and with a base opening of 12 the distinct list is 12, 10, 8, 16, 24.
        val dieOpenings = (listOf(die, 12.0, 10.0, 8.0, 16.0, 24.0, (thickness * 8.0).coerceIn(8.0, 40.0)))
            .distinctBy { it }
        val result = mutableListOf<ToolSetup>()
        fun variant(name: String, opening: Double) = base.copy(
            name = name,
            punchRadiusMm = radius,
            dieOpeningMm = opening,
            availableLengthMm = maxOf(base.availableLengthMm, 3_000),
            toolingSystem = system,
        )
        result += base
        result += variant("$system · Schwanenhalsstempel R${mm(radius)} / V${mm(die)}", die)
        result += variant("$system · Gerader Stempel R${mm(radius)} / Schmalmesser V${mm(die)}", die)
        result += variant("$system · Schwanenhals + Schmalmesser R${mm(radius)} / V${mm(die)}", die)
        // Openings within 0.1 mm of the base opening are dropped, since the three variants above
        // already use it. In the 12 mm example this leaves variants at 10, 8, 16 and 24.
        result += dieOpenings
            .filter { abs(it - die) > 0.1 }
            .map { d -> variant("$system · Schwanenhals + Schmalmesser R${mm(radius)} / V${mm(d)}", d) }
        // Duplicates by name, opening and radius are removed, keeping the first occurrence.
        return result.distinctBy { "${it.name}|${it.dieOpeningMm}|${it.punchRadiusMm}" }
    }

    private fun consider(
        target: MutableList<CollisionSuggestion>,
        baseMachine: MachineProfile,
        baseTool: ToolSetup,
        seen: MutableSet<String>,
        draft: QuoteDraft,
        machineCandidate: MachineProfile,
        toolCandidate: ToolSetup,
        kind: String,
    ) {
        // Returns at once when three suggestions exist, so no further replanning happens.
        if (target.size >= 3) return
        val sameMachine = machineCandidate.maker == baseMachine.maker && machineCandidate.model == baseMachine.model
        // Opening, radius, narrow-die status and gooseneck status must all match for the same
        // tool. The base counts as gooseneck via "schwanen" or "goose", the candidate only via
        // "schwanen".
        val sameTool = toolCandidate.dieOpeningMm == baseTool.dieOpeningMm &&
            toolCandidate.punchRadiusMm == baseTool.punchRadiusMm &&
            isNarrowDie(toolCandidate) == isNarrowDie(baseTool) &&
            toolCandidate.name.lowercase().contains("schwanen") ==
            baseTool.name.lowercase().let { it.contains("schwanen") || it.contains("goose") }
        // The unchanged machine and tool pair is skipped, because it is the setup that collided.
        if (sameMachine && sameTool) return
        val id = "${machineCandidate.maker}|${machineCandidate.model}|${toolCandidate.name}|${toolCandidate.dieOpeningMm}|${toolCandidate.punchRadiusMm}"
        // The id includes the tool name, so equal geometry under different names is replanned
        // separately, while exact repeats are skipped.
        if (!seen.add(id)) return
        val safeSequence = BendSequencePlanner.plan(draft, machineCandidate, toolCandidate)
        // Empty plans are rejected too, so only complete, collision-free sequences become
        // suggestions.
        if (safeSequence.isEmpty() || safeSequence.any { it.toolingHit }) return

        // Same-machine suggestions lead with the tool, while others lead with maker and model.
        val headline = if (sameMachine) {
            "${shortTool(toolCandidate)} auf ${machineCandidate.model}"
        } else {
            "${machineCandidate.maker} ${machineCandidate.model} · ${shortTool(toolCandidate)}"
        }
        target += CollisionSuggestion(
            headline = headline,
            detail = "$kind · alle ${safeSequence.size} STEPS frei · ${machineCandidate.workingLengthMm} mm · " +
                "${machineCandidate.forceTons} t · Öffnung ${machineCandidate.daylightMm.toInt()} mm",
            machine = machineCandidate,
            tool = toolCandidate,
        )
    }

    /**
     * Builds a short punch/die label from radius and opening. If either value is missing, it falls
     * back to the tool name, or to "Werkzeug unvollständig" when the name is blank.
     */
    private fun shortTool(tool: ToolSetup): String {
        val radius = tool.punchRadiusMm.takeIf { it > 0 }
        val die = tool.dieOpeningMm.takeIf { it > 0 }
        return if (radius != null && die != null) {
            val punch = if (tool.name.lowercase().let { it.contains("schwanen") || it.contains("goose") }) {
                "Schwanenhals R${mm(radius)}"
            } else {
                "Stempel R${mm(radius)}"
            }
            "$punch / ${if (isNarrowDie(tool)) "Schmalmesser V" else "Messer V"}${mm(die)}"
        } else tool.name.ifBlank { "Werkzeug unvollständig" }
    }
}
