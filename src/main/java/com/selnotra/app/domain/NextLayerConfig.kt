/*
 * Holds the three raw endpoint URLs, empty by default; usableUrl passes its input to
 * HttpsOnly.usableUrl.
 */
package com.selnotra.app.domain

data class NextLayerConfig(
    val serverUrl: String = "",
    val camUrl: String = "",
    val paymentUrl: String = "",
) {
    companion object {
        fun usableUrl(raw: String): String? = HttpsOnly.usableUrl(raw)
    }
}
