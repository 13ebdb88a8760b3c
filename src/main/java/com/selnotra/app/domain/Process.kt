/*
 * Parses a positive decimal amount that may use a comma, otherwise null.
 */
package com.selnotra.app.domain

fun enteredCents(raw: String): Double? = raw.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }
