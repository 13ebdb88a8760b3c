package com.selnotra.app.domain

/**
 * How a material value was sourced.
 */
enum class ValueBasis {
    GUARANTEED_MIN,
    TYPICAL,
    RANGE_MIN,
    BENDING_RECOMMENDATION,
    BEND_TEST,
    COMPARISON,
    UNSOURCED,
    OWN,
}
