package com.selnotra.app.domain

/**
 * Prices are stored per line, not per unit. For example, 1001 cents at quantity 2 gives a unit
 * price of 501 because halves round up.
 */
data class FilePosition(
    val fileName: String,
    val fileSha256: String = "",
    val localPath: String = "",
    val material: String,
    val thicknessMm: String,
    val quantity: Int,
    val operations: List<String> = emptyList(),
    /**
     * Brutto der Position in cents.
     */
    val lineGrossCents: Long? = null,
    val checkLine: String = "",
    val note: String = "",
) {
    /** Stückpreis brutto in cents, aus [lineGrossCents] geteilt durch [quantity] gerundet; null ohne Preis oder ohne positive Menge. */
    val unitGrossCents: Long?
        get() = lineGrossCents?.let { gross ->
            if (quantity > 0) Math.round(gross.toDouble() / quantity) else null
        }
}
