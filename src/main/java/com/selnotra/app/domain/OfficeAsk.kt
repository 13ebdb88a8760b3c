/*
 * A plain enum with the three values NONE, SEQUENCE and SEARCH_PARK.
 */
package com.selnotra.app.domain

enum class OfficeAsk {
    NONE,
    SEQUENCE,
    SEARCH_PARK,
}
