package com.selnotra.app.domain

/**
 * One quantity break: the amount it starts from and the discount percentage it gives,
 * both kept as strings.
 */
data class AddOnQuantityTier(
    val fromAmount: String,
    val discountPercent: String,
)
