package com.selnotra.app.domain

import com.selnotra.app.license.LeaseFormat
import com.selnotra.app.license.TariffCaps

/**
 * Tarif mit Monatspreis. Die Grenzen für Benutzer, Kunden und Geräte kommen aus
 * [LeaseFormat.TARIFFS], nachgeschlagen über den Namen des Tarifs.
 */
enum class LicensePlan(val euroPerMonth: Int) {
    BASIC(49),
    PROFESSIONAL(99),
    BUSINESS(199);

    /**
     * getValue throws if TARIFFS has no entry for this name, so renaming an entry needs a matching
     * tariff key.
     */
    val caps: TariffCaps get() = LeaseFormat.TARIFFS.getValue(name)
    val internalUsers: Int get() = caps.admins + caps.employees
    val employees: Int get() = caps.employees
    val customerAccounts: Int get() = caps.customers
    val businessDevices: Int get() = caps.devices
    val label: String get() = "$name · $euroPerMonth € monatlich"

    companion object {
        /**
         * Trims and ignores case. Null, blank or unknown text gives null, not a default plan.
         */
        fun fromStored(raw: String?): LicensePlan? =
            entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) }
    }
}
