package com.selnotra.app.license

/** A plan with its monthly price and limits. */
data class PlanOffer(
    val plan: String,
    val monthlyPriceEur: String,
    val customers: Int,
    val employees: Int,
    val devices: Int,
    val bookable: Boolean,
)
