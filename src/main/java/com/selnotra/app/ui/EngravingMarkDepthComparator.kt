/*
 * Orders engraving marks by the z of each center after rotateForDepth with the stored rotation
 * parameters, smallest z first, so marks with equal z compare as zero.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.EngravingMarks

class EngravingMarkDepthComparator(private val cy: Double, private val depthSign: Double, private val sy: Double, private val cp: Double, private val sp: Double) : Comparator<EngravingMarks.Mark> {
    override fun compare(a: EngravingMarks.Mark, b: EngravingMarks.Mark): Int {
        val za = rotateForDepth(cy, depthSign, sy, cp, sp, a.center).z
        val zb = rotateForDepth(cy, depthSign, sy, cp, sp, b.center).z
        return compareValues(za, zb)
    }
}
