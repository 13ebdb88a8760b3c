package com.selnotra.app.domain

/** Summen über die Auftragspositionen. */
data class OrderTotal(
    val positionsNetCents: Long,
    val savedCents: Long,
    val netCents: Long,
    val vatCents: Long,
    val grossCents: Long,
    val binding: Boolean,
    val openPositions: Int,
)
