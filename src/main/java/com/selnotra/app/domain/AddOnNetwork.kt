package com.selnotra.app.domain

/**
 * The service-network scheduler: given the selected services, their durations and their dependency
 * edges, it lays the services on the calendar as a critical-path network — independent services in
 * parallel, dependents strictly after their predecessors — and computes the number of working days
 * the services add beyond the base part.
 */
object AddOnNetwork {
    /** Sentinel id for the base part node. */
    const val PART = "part"

    const val CONTRADICTORY =
        "Die Reihenfolge der Bearbeitungen ist widersprüchlich; der Termin wird bei " +
            "der technischen Prüfung bestätigt."

    data class Result(
        val steps: List<AddOnStep>,
        val extraWorkingDays: Int?,
        val problem: String = "",
    )

    /**
     * Plans [selectedIds] (in catalogue order). [durations] maps each selected add-on id to its
     * working-day duration, [partDays] is the base part's duration. The returned `extraWorkingDays`
     * is null when a duration is missing or a cycle makes the schedule unsatisfiable; the steps are
     * then empty, and for a cycle `problem` explains it.
     */
    fun plan(
        services: List<AddOnService>,
        selectedIds: List<String>,
        durations: Map<String, Int?>,
        partDays: Int,
    ): Result {
        /**
         * A missing duration gives a null result with no problem text, unlike a cycle.
         */
        if (selectedIds.any { durations[it] == null }) return Result(emptyList(), null)
        val byId = services.associateBy { it.id }
        // Catalogue order among the selected add-ons (edges may reference items below, so we keep a
        // data structure that resolves by id, not by position).
        val order = services.map { it.id }.filter { it in selectedIds }
        try {
            // Seeding the part's finish lets PART dependencies end the recursion at partDays.
            val finish = mutableMapOf<String, Int>(PART to partDays)
            val visiting = mutableSetOf<String>()
            // Maps a dependency to the selected nodes it stands for; unselected services are looked through.
            fun resolve(dep: String, seen: Set<String>): List<String> = when {
                dep == PART -> listOf(PART)
                dep in order -> listOf(dep)
                // Unknown ids, and cycles through unselected services, contribute no predecessor.
                dep in seen || dep !in byId -> emptyList() // cycle guard / unknown id
                else -> (byId.getValue(dep).dependsOn ?: listOf(PART)).flatMap { resolve(it, seen + dep) }
            }
            // Without configured edges a service follows the part and every selected service before it.
            fun deps(id: String): List<String> {
                val configured = byId.getValue(id).dependsOn
                    ?: return listOf(PART) + order.subList(0, order.indexOf(id))
                return configured.flatMap { resolve(it, setOf(id)) }.distinct()
            }
            fun done(id: String): Int {
                finish[id]?.let { return it }
                // Re-entering an id still on the visiting stack means a cycle; the
                // IllegalStateException is caught below and turned into the CONTRADICTORY result.
                check(visiting.add(id)) { "cycle" }
                // An explicitly empty dependsOn list resolves to no predecessors, so the service
                // starts on day 0, in parallel with the part.
                val start = deps(id).maxOfOrNull { done(it) } ?: 0
                visiting.remove(id)
                // A service finishes after its latest predecessor plus its own duration. For
                // example, after a part of 5 days with a duration of 2, it finishes on day 7.
                return (start + durations.getValue(id)!!).also { finish[id] = it }
            }
            order.forEach { done(it) }
            val steps = listOf(AddOnStep(PART, 0, partDays)) +
                order.map { id ->
                    AddOnStep(id, finish.getValue(id) - durations.getValue(id)!!, finish.getValue(id), deps(id))
                }
            // Extra days are the latest finish beyond the part, floored at 0. For example, with a
            // part of 5 days and a latest finish of 8, the result is 3.
            return Result(steps, (finish.values.max() - partDays).coerceAtLeast(0))
        } catch (e: IllegalStateException) {
            return Result(emptyList(), null, CONTRADICTORY)
        }
    }

    /**
     * Re-schedules the steps in [keep] from an existing plan; edges through dropped steps are routed
     * to their kept predecessors. Returns null when there is nothing to re-plan, the steps are
     * inconsistent or a cycle appears.
     */
    fun replan(steps: List<AddOnStep>, keep: Set<String>, partDays: Int): Result? {
        val ops = steps.filter { it.id != PART }
        if (ops.isEmpty()) return null
        // A step may not end before it starts. A step with no predecessors must start on day 0.
        if (ops.any { it.finishDay < it.startDay || (it.after.isEmpty() && it.startDay > 0) }) return null
        val byId = ops.associateBy { it.id }
        fun resolve(dep: String, seen: Set<String>): List<String> = when {
            dep == PART -> listOf(PART)
            dep !in byId || dep in seen -> emptyList()
            dep in keep -> listOf(dep)
            else -> byId.getValue(dep).after.flatMap { resolve(it, seen + dep) }
        }
        val kept = ops.filter { it.id in keep }
        val after = kept
            .associate { it.id to it.after.flatMap { dep -> resolve(dep, setOf(it.id)) }.distinct() }
        val finish = mutableMapOf<String, Int>(PART to partDays)
        val visiting = mutableSetOf<String>()
        fun done(id: String): Int? {
            finish[id]?.let { return it }
            if (!visiting.add(id)) return null // cycle
            var start = 0
            // Any cycle among the kept steps aborts the whole re-plan.
            for (dep in after.getValue(id)) start = maxOf(start, done(dep) ?: return null)
            visiting.remove(id)
            val s = byId.getValue(id)
            // Each kept step keeps its old duration, finishDay - startDay.
            return (start + s.finishDay - s.startDay).also { finish[id] = it }
        }
        val result = kept.map { s ->
            val end = done(s.id) ?: return null
            AddOnStep(s.id, end - (s.finishDay - s.startDay), end, after.getValue(s.id))
        }
        return Result(listOf(AddOnStep(PART, 0, partDays)) + result, (finish.values.max() - partDays).coerceAtLeast(0))
    }

    /**
     * Finds a dependency cycle in the add-on [services]. Returns the cycle as an id path ([a, b, a])
     * or an empty list when there is none.
     */
    fun cycle(services: List<AddOnService>): List<String> {
        val byId = services.associateBy { it.id }
        val state = mutableMapOf<String, Int>() // 1 in-progress, 2 done
        fun visit(node: String, path: List<String>): List<String> {
            when (state[node]) {
                // The path from the node's first occurrence, closed with the node itself, gives
                // [a, b, a].
                1 -> return path.subList(path.indexOf(node), path.size) + node
                2 -> return emptyList()
            }
            state[node] = 1
            for (dep in byId.getValue(node).dependsOn.orEmpty()) {
                // Edges to ids outside [services], including PART, are ignored.
                if (dep in byId) visit(dep, path + node).takeIf { it.isNotEmpty() }?.let { return it }
            }
            state[node] = 2
            return emptyList()
        }
        for (s in services) {
            visit(s.id, emptyList()).takeIf { it.isNotEmpty() }?.let { return it }
        }
        return emptyList()
    }
}
