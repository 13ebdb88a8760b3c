/*
 * Compares two BendEvidence.LogicalGroup values by logicalBendId using compareValues, so a null id
 * sorts first. Any other argument type fails the cast.
 */
package com.selnotra.app.domain

import kotlin.comparisons.compareValues

class BendEvidenceDeduplicateSortedBy2<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = run { val it = a as BendEvidence.LogicalGroup
                val logicalBendId = it.logicalBendId as Comparable<Any> 
                val other = b as BendEvidence.LogicalGroup
                compareValues(logicalBendId, other.logicalBendId as Comparable<Any>) }
}
