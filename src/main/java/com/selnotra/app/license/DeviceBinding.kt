package com.selnotra.app.license

/**
 * Das Gerät als Bindungsziel samt Uhren und Startkennung.
 */
interface DeviceBinding {

    /** Die Gerätekennung; `null`, wenn keine verfügbar ist. */
    fun deviceIdentifier(): String?

    /** Die Wanduhr in Millisekunden. */
    fun wallClockMs(): Long = System.currentTimeMillis()

    /** Die monotone Geräte-Uhr in Millisekunden. */
    fun monotonicMs(): Long

    /** Eine Kennung des letzten Systemstarts. */
    fun bootId(): String

    /** Der Schlüsselspeicher des Geräts. */
    val keys: DeviceKeyStore

    /** Die Plattformkennung. */
    val platform: String

}
