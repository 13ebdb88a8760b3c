package com.selnotra.app.domain

/**
 * Pure projection of the shop catalog front — presentation data only, never profile mutation.
 *
 * The counts are derived from the machines kept by [CatalogFit.park]; no per-machine numbers are
 * duplicated in here. [hasPressBrakes]/[hasLasers] only say whether at least one machine of that kind
 * is parked.
 */
data class ShopFront(
    /** Number of parked press brakes. */
    val pressBrakeCount: Int,
    /** Number of parked lasers. */
    val laserCount: Int,
) {
    /** True when at least one press brake is parked. */
    val hasPressBrakes: Boolean get() = pressBrakeCount > 0

    /** True when at least one laser is parked. */
    val hasLasers: Boolean get() = laserCount > 0

    /** True when there is any usable machine at all. */
    val canOrder: Boolean get() = hasPressBrakes || hasLasers

    companion object {
        /**
         * Derives the front from the machine list, counting only the machines that [CatalogFit.park] keeps.
         */
        fun of(machines: List<MachineProfile>): ShopFront {
            // Counting the kept machines rather than the raw list means a machine dropped by park
            // never makes the front look orderable. Kinds other than press brake or laser fall
            // into neither count.
            val active = CatalogFit.park(machines)
            return ShopFront(
                pressBrakeCount = active.count { it.kind == MachineKind.PRESS_BRAKE },
                laserCount = active.count { it.kind == MachineKind.LASER },
            )
        }
    }
}
