/*
 * Board filter time windows: display label and optional day count, absent for ALL.
 */
package com.selnotra.app.ui

/** Zeitfenster des Board-Filters. */
enum class BoardPeriod(val label: String, val days: Long?) {
    ALL("Alle", null),
    TODAY("Heute", 0L),
    WEEK("7 Tage", 7L),
    MONTH("30 Tage", 30L),
}
