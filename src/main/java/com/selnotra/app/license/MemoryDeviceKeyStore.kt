package com.selnotra.app.license

/** Keeps the device key in memory only. */
class MemoryDeviceKeyStore : DeviceKeyStore {
    private var key: DeviceKey? = null
    override fun load() = key
    /**
     * Each call replaces any held key, and nothing outlives the object.
     */
    override fun create(): DeviceKey = SoftwareDeviceKey.generate().also { key = it }
    override fun delete() { key = null }
}
