package com.selnotra.app.license

/**
 * Ответ сервера с арендой. [lease] и [certificate] — строки аренды и сертификата в том виде,
 * в каком их прислал сервер. [offlineUntil] — граница офлайн-окна этой аренды;
 * [serverTime] — время сервера в момент ответа.
 */
data class LeaseAnswer(
    val deviceId: String,
    val lease: String,
    val certificate: String,
    val serverTime: Long,
    val offlineUntil: Long,
)
