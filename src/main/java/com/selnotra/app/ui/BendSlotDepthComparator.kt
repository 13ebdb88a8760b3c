/*
 * Orders BendSlot values by the z of each center after rotateForDepth with the stored rotation
 * parameters, smallest z first; equal z compares as zero.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.BendSlot

class BendSlotDepthComparator(private val cy: Double, private val depthSign: Double, private val sy: Double, private val cp: Double, private val sp: Double) : Comparator<BendSlot> {
    override fun compare(a: BendSlot, b: BendSlot): Int {
        val za = rotateForDepth(cy, depthSign, sy, cp, sp, a.center).z
        val zb = rotateForDepth(cy, depthSign, sy, cp, sp, b.center).z
        return compareValues(za, zb)
    }
}
