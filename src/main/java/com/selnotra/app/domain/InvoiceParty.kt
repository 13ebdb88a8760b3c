package com.selnotra.app.domain

/** Seller or buyer as printed on an invoice; the field order is the one InvoiceCodec writes. */
data class InvoiceParty(
    val name: String,
    val street: String,
    val zip: String,
    val city: String,
    val countryCode: String,
    val vatId: String,
    val email: String,
    val phone: String = "",
    val iban: String = "",
)
