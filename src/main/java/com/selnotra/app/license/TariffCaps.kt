package com.selnotra.app.license

/** Lease-Limits. */
data class TariffCaps(
    val customers: Int,
    val admins: Int,
    val employees: Int,
    val devices: Int,
)
