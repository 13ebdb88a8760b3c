package com.selnotra.app.domain

import com.selnotra.app.data.UnfoldFeatures

/** Cut contours beyond holes, slots, cutouts and notches that each need their own pierce. */
object ContourCheck {

    /** One start per open cut, island outline and extra outer outline of the file. */
    fun extraCutStarts(draft: QuoteDraft): Int =
        maxOf(draft.openCutCount, UnfoldFeatures.openCuts(draft).size) +
            UnfoldFeatures.islands(draft).size +
            UnfoldFeatures.extraOutlines(draft).size
}
