/*
 * Describes one next-layer slot and derives a German status badge and detail text from its kind
 * and flags.
 */
package com.selnotra.app.domain

data class NextLayerSlot(
    val kind: NextLayerKind,
    val endpoint: String,
    val localReady: Boolean,
    val remoteArmed: Boolean,
) {
    /**
     * remoteArmed takes precedence over localReady, so a slot with both flags shows VORBEREITET;
     * OFFEN appears only when neither flag is set.
     */
    val badge: String
        get() = when {
            remoteArmed -> "VORBEREITET"
            localReady -> "LOKAL"
            else -> "OFFEN"
        }

    val detail: String
        get() = when (kind) {
            NextLayerKind.SERVER -> if (remoteArmed) {
                "Endpoint hinterlegt. Bis zur Freischaltung bleibt die Sicherungsdatei der Adapter."
            } else {
                "Sicherung SelnoTra_Shop.json ist der lokale Server-Adapter."
            }
            NextLayerKind.CAM -> if (remoteArmed) {
                "Endpoint hinterlegt. Bis zur Freischaltung bleibt die Kantfolge der Adapter."
            } else {
                "Kantfolge und Kollision sind der lokale CAM-Adapter. Kein Maschinenprogramm."
            }
            NextLayerKind.PAYMENT -> if (remoteArmed) {
                "Endpoint hinterlegt. Bis zur Freischaltung bleibt Rechnung/IBAN der Adapter."
            } else {
                "Rechnung und IBAN sind der lokale Zahlungs-Adapter. Kein Checkout."
            }
        }
}
