/*
 * Compares two BendEvidence.RawCandidate values by rawId using compareValues, so a null id sorts
 * first. Any other argument type fails the cast.
 */
package com.selnotra.app.domain

import kotlin.comparisons.compareValues

class BendEvidenceDeduplicateSortedBy1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = run { val it = a as BendEvidence.RawCandidate
                val rawId = it.rawId as Comparable<Any> 
                val other = b as BendEvidence.RawCandidate
                compareValues(rawId, other.rawId as Comparable<Any>) }
}
