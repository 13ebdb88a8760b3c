package com.selnotra.app.ui

/** Aktive Filter- und Sortierkriterien des Boards. */
data class BoardFilter(
    val query: String = "",
    val group: OfficeGroup? = null,
    val period: BoardPeriod = BoardPeriod.ALL,
    val customer: String = "",
    val overdueOnly: Boolean = false,
    val sort: BoardSort = BoardSort.PRIORITY,
)
