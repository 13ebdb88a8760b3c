package com.selnotra.app.license

/**
 * Аренда лицензии магазина для устройства: роль, тариф, сроки действия и требования к версии.
 *
 * @property kid идентификатор ключа, к которому относится аренда
 * @property isCustomer true для роли CUSTOMER
 */
data class Lease(
    val lid: String,
    val shop: String,
    val user: String,
    val role: String,
    val device: String,
    val deviceKeyHash: ByteArray,
    val plan: String,
    val caps: TariffCaps,
    val accounts: List<String>,
    val issuedAt: Long,
    val expiresAt: Long,
    val subscriptionStatus: String,
    val subscriptionEnd: Long?,
    val minVersion: String,
    val minBuild: Long,
    val kid: String,
) {
    /**
     * Exact, case-sensitive match: any other role string, including a lowercase "customer", yields
     * false and the lease is treated as non-customer.
     */
    val isCustomer: Boolean get() = role == "CUSTOMER"
}
