package com.selnotra.app.license

/**
 * Хранилище лицензионных значений по имени.
 */
interface LeaseStore {
    /**
     * Non-null return: implementations must return some string even for a never-saved name.
     */
    fun loadLicenseValue(name: String): String
    fun saveLicenseValue(name: String, value: String)
}
