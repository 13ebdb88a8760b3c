package com.selnotra.app.license

/** A single shop account. */
data class ShopAccount(
    val userId: String,
    val displayName: String,
    val email: String,
    val role: String,
    val active: Boolean,
)
