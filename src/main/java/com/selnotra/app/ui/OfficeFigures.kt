package com.selnotra.app.ui

/**
 * Office key figures.
 */
data class OfficeFigures(
    val newRequests: Int,
    val inReview: Int,
    val offersWritten: Int,
    val activeOrders: Int,
    val readyToShip: Int,
    /** Value of orders released this month, in cents. */
    val monthValueCents: Long,
    /** How many orders contributed to [monthValueCents]. */
    val monthReleased: Int,
)
