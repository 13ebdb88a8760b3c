package com.selnotra.app.license

/**
 * Ein Geräteschlüssel zum Signieren.
 */
interface DeviceKey {

    /** Der öffentliche Schlüssel als X.509 SubjectPublicKeyInfo. */
    val publicSpki: ByteArray

    /**
     * Signiert `data` mit dem Geräteschlüssel.
     */
    fun sign(data: ByteArray): ByteArray

}
