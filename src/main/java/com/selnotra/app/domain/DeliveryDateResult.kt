/*
 * Date-check result; invalid results default to zero days and STANDARD.
 */
package com.selnotra.app.domain

data class DeliveryDateResult(
    val valid: Boolean,
    val workingDays: Int = 0,
    val tier: DeliveryTier = DeliveryTier.STANDARD,
    val message: String,
)
