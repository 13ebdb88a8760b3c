package com.selnotra.app.license

/**
 * Сертификат ключа аренды. Несёт [spki] — публичный ключ аренды;
 * [root] — идентификатор корневого ключа сертификата.
 */
data class LeaseCertificate(
    val kid: String,
    val spki: ByteArray,
    val nbf: Long,
    val exp: Long,
    val root: String,
)
