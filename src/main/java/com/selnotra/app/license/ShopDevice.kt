package com.selnotra.app.license

/** A device assigned to one account. */
data class ShopDevice(
    val deviceId: String,
    val userId: String,
    val platform: String,
    val status: String,
    val activatedAt: String?,
    val lastLeaseAt: String?,
)
