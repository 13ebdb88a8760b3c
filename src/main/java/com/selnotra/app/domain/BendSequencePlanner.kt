package com.selnotra.app.domain

/**
 * Orders the bends of the draft's flange chain. A valid user order is kept; otherwise the outer
 * bends come first and, when a press brake and tool are given, the order is chosen whose steps
 * neither collide with themselves nor hit punch, die or housing (FoldedProfileChecker,
 * PressBrakeTooling). Each step carries the hits that remain.
 */
object BendSequencePlanner {

    /** Orders up to this many bends are searched in full; longer chains are built step by step. */
    private const val FULL_SEARCH_BENDS = 5

    /** Planned orders that get the 3-D tooling check, best 2-D result first. */
    private const val SOLID_CHECKS = 12

    fun plan(draft: QuoteDraft, machine: MachineProfile? = null, tool: ToolSetup? = null): List<BendSequenceStep> {
        val brake = machine?.takeIf { it.kind == MachineKind.PRESS_BRAKE }
        val status = BendRecords.sequenceStatus(draft)
        if (status == BendRecords.SEQUENCE_UNKNOWN) return emptyList()
        val lengths = lengths(draft)
        val directions = BendRecords.directionsFor(draft, lengths.size - 1)
        if (status == BendRecords.SEQUENCE_USER) {
            val order = draft.bendSequenceOrder.split(';').mapNotNull { it.trim().toIntOrNull() }
            return checked(draft, steps(order, lengths, directions), brake, tool, emptyList())
        }
        val ranked = ranked(draft, lengths, directions, brake, tool)
        if (brake == null) return ranked.first()
        // The 3-D check may still find hits: the first order free of them wins, else the best 2-D order.
        val checks = ranked.take(SOLID_CHECKS).map { checked(draft, it, brake, tool, emptyList()) }
        return checks.firstOrNull { steps -> steps.none { it.toolingHit } } ?: checks.first()
    }

    /** One line for the CAM text: the planned order and where it comes from. */
    fun summary(draft: QuoteDraft): String {
        val steps = plan(draft)
        if (steps.isEmpty()) return "keine Biegefolge"
        val source = when (BendRecords.sequenceStatus(draft)) {
            BendRecords.SEQUENCE_USER -> "Vorgabe"
            else -> "aus Biegerichtungen geplant"
        }
        return steps.joinToString(" → ") { "W${it.bendNumber}${it.direction}" } + " · $source"
    }

    /**
     * Looks for a bend order that this machine and tool can run without a tooling hit, checked
     * against the bent solid and the CAD [mesh]; the draft then carries that order as its own.
     * Null when no order works.
     */
    fun seek(draft: QuoteDraft, machine: MachineProfile, tool: ToolSetup, mesh: List<GeometryMeshFace>): QuoteDraft? {
        val lengths = lengths(draft)
        val bendCount = lengths.size - 1
        val directions = BendRecords.directionsFor(draft, bendCount)
        if (bendCount < 1 || directions.size != bendCount) return null
        val brake = machine.takeIf { it.kind == MachineKind.PRESS_BRAKE }
        val found = ranked(draft, lengths, directions, brake, tool)
            .take(SOLID_CHECKS)
            .firstOrNull { order -> checked(draft, order, brake, tool, mesh).none { it.toolingHit } }
            ?: return null
        return draft.copy(
            bendSequenceOrder = found.joinToString(";") { it.bendNumber.toString() },
            bendSequenceSource = BendRecords.SEQUENCE_USER,
        )
    }

    private fun lengths(draft: QuoteDraft): List<Double> =
        draft.flangeChainMm.split(';')
            .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }
            .filter { it > 0.0 }

    private fun steps(order: List<Int>, lengths: List<Double>, directions: List<String>): List<BendSequenceStep> =
        order.mapIndexed { index, bend ->
            BendSequenceStep(
                operation = index + 1,
                bendNumber = bend,
                direction = directions.getOrElse(bend - 1) { "" },
                leftFlangeMm = lengths.take(bend).sum(),
                rightFlangeMm = lengths.drop(bend).sum(),
            )
        }

    /** Hits of the 2-D fold (tooling placement) and of the bent solid in the die frame. */
    private fun checked(
        draft: QuoteDraft,
        steps: List<BendSequenceStep>,
        brake: MachineProfile?,
        tool: ToolSetup?,
        mesh: List<GeometryMeshFace>,
    ): List<BendSequenceStep> {
        if (brake == null) return steps
        val simulated = FoldedProfileChecker.checkSequence(draft, steps, brake, tool)
        val flat = steps.map { step ->
            val sim = simulated.firstOrNull { it.operation == step.operation } ?: return@map step
            step.copy(punchHit = sim.punchHit, dieHit = sim.dieHit, housingHit = sim.housingHit)
        }
        return FoldedProfileChecker.applyBodyHits(draft, flat, brake, tool, mesh)
    }

    /** Candidate orders, best first: fewest tooling hits, then fewest colliding steps, then outer bends first. */
    private fun ranked(
        draft: QuoteDraft,
        lengths: List<Double>,
        directions: List<String>,
        brake: MachineProfile?,
        tool: ToolSetup?,
    ): List<List<BendSequenceStep>> {
        val bendCount = lengths.size - 1
        // Outer bends first: the bend with the shorter side nearer an end of the part goes earlier.
        val preferred = (1..bendCount).sortedWith(
            compareBy({ minOf(lengths.take(it).sum(), lengths.drop(it).sum()) }, { it }),
        )
        fun score(order: List<Int>): Triple<Int, Int, Int> {
            val sim = FoldedProfileChecker.checkSequence(draft, steps(order, lengths, directions), brake, tool)
            val hits = sim.count { it.toolingHit }
            val collisions = sim.count { it.collisionPairs.isNotEmpty() }
            val drift = order.withIndex().sumOf { (index, bend) -> kotlin.math.abs(preferred.indexOf(bend) - index) }
            return Triple(hits, collisions, drift)
        }
        val orders = if (bendCount <= FULL_SEARCH_BENDS) permutations(preferred) else listOf(greedy(preferred, ::score))
        return orders
            .map { it to score(it) }
            .sortedWith(compareBy({ it.second.first }, { it.second.second }, { it.second.third }))
            .map { steps(it.first, lengths, directions) }
    }

    /** Builds a long order one bend at a time, taking the first preferred bend that adds no hit or collision. */
    private fun greedy(preferred: List<Int>, score: (List<Int>) -> Triple<Int, Int, Int>): List<Int> {
        val order = mutableListOf<Int>()
        while (order.size < preferred.size) {
            val rest = preferred.filterNot { it in order }
            val base = score(order)
            val next = rest.firstOrNull { bend ->
                val s = score(order + bend)
                s.first <= base.first && s.second <= base.second
            } ?: rest.first()
            order += next
        }
        return order
    }

    private fun permutations(items: List<Int>): List<List<Int>> {
        if (items.size <= 1) return listOf(items)
        return items.flatMap { head -> permutations(items - head).map { listOf(head) + it } }
    }
}
