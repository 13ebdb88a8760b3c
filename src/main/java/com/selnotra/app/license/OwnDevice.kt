package com.selnotra.app.license

/** A registered device. */
data class OwnDevice(
    val deviceId: String,
    val platform: String,
    val status: String,
    val activatedAt: String,
    val lastLeaseAt: String?,
)
