/*
 * Integer addition as a function value, and sums wrap on overflow.
 */
package com.selnotra.app.data

internal val emitPlus11: (Int, Int) -> Int = Int::plus
