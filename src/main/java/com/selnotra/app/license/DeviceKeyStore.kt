package com.selnotra.app.license

/**
 * Holds the device key. load returns null when none exists.
 */
interface DeviceKeyStore {

    /** Der vorhandene Schlüssel – `null`, wenn keiner liegt. */
    fun load(): DeviceKey?

    /** Einen frischen Schlüssel erzeugen. */
    fun create(): DeviceKey

    /** Den Schlüssel löschen. */
    fun delete()

}
