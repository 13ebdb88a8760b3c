package com.selnotra.app.domain

/**
 * Machine-level load: which laser and which press-brake take each active order, and how
 * full they are. Computed on demand from the orders and the machine park.
 *
 * One shift is the capacity yardstick.
 */
object ShopFloor {

    /** One working day per machine — the capacity yardstick every % is measured against. */
    const val SHIFT_MINUTES = 480.0
    /** Share of a job's setup booked on each machine kind. */
    private const val SETUP_FRACTION_LASER = 0.4
    /**
     * Laser and brake shares sum to 1.0, so a job that both cuts and bends books its setup once in
     * total; setup 50 puts 20 on the laser and 30 on the brake.
     */
    private const val SETUP_FRACTION_BRAKE = 0.6

    data class Load(
        val label: String,
        val kind: MachineKind,
        val location: String,
        val jobs: List<LocalOrder>,
        val minutes: Double,
    ) {
        /** Shift fill — 100% is a full day, capped at 250%. */
        val percent: Int get() =
            if (minutes <= 0) 0 else ((minutes / SHIFT_MINUTES) * 100).toInt().coerceAtMost(250)
        val overloaded: Boolean get() = minutes > SHIFT_MINUTES
    }

    data class Board(
        val lasers: List<Load>,
        val brakes: List<Load>,
        /** Active work that hasn't been assigned to a machine yet. */
        val unassigned: List<LocalOrder>,
    ) {
        /**
         * An order that both cuts and bends counts once on each board.
         */
        val activeJobs: Int get() = lasers.sumOf { it.jobs.size } + brakes.sumOf { it.jobs.size }
        val hottest: Load? get() = (lasers + brakes).maxByOrNull { it.percent }
    }

    /** Both boards, computed from the order pipeline and the machine park. */
    fun of(orders: List<LocalOrder>, machines: List<MachineProfile>): Board {
        val park = CatalogFit.park(machines)
        val active = orders.filter { OrderFlow.occupiesMachines(it) }

        val lasers = park.filter { it.kind == MachineKind.LASER }.map { machine ->
            val jobs = active.filter { matches(it.assignedLaserLabel, machine) }
            Load(
                label = labelOf(machine), kind = MachineKind.LASER, location = machine.location,
                jobs = jobs,
                minutes = jobs.sumOf {
                    // Cut time plus setup; jobs that also bend book only part of their setup here.
                    val setup = it.setupMinutes * (if (it.bendMinutes > 0) SETUP_FRACTION_LASER else 1.0)
                    it.cutMinutes + setup
                },
            )
        }

        val brakes = park.filter { it.kind == MachineKind.PRESS_BRAKE }.map { machine ->
            val jobs = active.filter {
                // Only bending jobs go on a brake; with no brake assigned, the approved machine
                // label stands in.
                it.bendMinutes > 0 && matches(it.assignedBrakeLabel.ifBlank { it.approvedMachineLabel }, machine)
            }
            Load(
                label = labelOf(machine), kind = MachineKind.PRESS_BRAKE, location = machine.location,
                jobs = jobs,
                minutes = jobs.sumOf { it.bendMinutes + it.setupMinutes * SETUP_FRACTION_BRAKE },
            )
        }

        val claimed = (lasers.flatMap { it.jobs } + brakes.flatMap { it.jobs }).map { it.id }.toSet()
        // An order with a label set that matches no machine appears neither on a machine nor here.
        val unassigned = active.filter { order ->
            order.id !in claimed &&
                order.assignedLaserLabel.isBlank() &&
                (order.bendMinutes <= 0 || (order.assignedBrakeLabel.isBlank() && order.approvedMachineLabel.isBlank()))
        }
        return Board(lasers, brakes, unassigned)
    }

    /** "Maker Model" — the string orders reference a machine by. */
    fun labelOf(machine: MachineProfile): String =
        listOf(machine.maker, machine.model).filter { it.isNotBlank() }.joinToString(" ")

    /** Orders reference machines by name; match fuzzily so a shortened label still lands. */
    fun matches(label: String, machine: MachineProfile): Boolean {
        // Blank must be rejected first, because every label contains the empty string and it would
        // match every machine.
        val a = label.trim().lowercase(); if (a.isBlank()) return false
        val b = labelOf(machine).lowercase()
        // Substring in either direction lets one label match several machines, so the same order
        // can count on each of them.
        return a == b || a.contains(b) || b.contains(a)
    }
}
