package com.selnotra.app.domain

/**
 * Mobiler Transportvertrag für Kundenaufträge. Die Nutzlast enthält nur
 * Referenzen und CAD-Metadaten.
 */
data class CustomerRequestTransport(
    val requestId: String,
    val shopId: String,
    val reference: String,
    val material: String,
    val thicknessMm: String,
    val quantity: Int,
    val requestedDeliveryDate: String = "",
    val customerNote: String = "",
    val files: List<OriginalFileDescriptor>,
)
