package com.selnotra.app.license

/**
 * Отказ аренды с кодом [code]; [detail], если не пуст, дописывается к сообщению.
 */
class LeaseException(
    val code: String,
    detail: String = "",
) : Exception(if (detail.isBlank()) code else "$code: $detail")
