package com.selnotra.app.ui

/**
 * The customer's approach-decisions for their cockpit: how many quotes they've approved
 * ([accepted]), declined ([rejected]), are still open ([open]) and have expired ([expired]).
 */
data class CustomerDecisionFigures(val accepted: Int, val rejected: Int, val open: Int, val expired: Int) {
    /** True when all four counts are zero. */
    val isEmpty: Boolean get() = accepted + rejected + open + expired == 0
}
