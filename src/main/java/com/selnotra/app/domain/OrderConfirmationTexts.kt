/*
 * Holds German confirmation texts under versioned ids, fills their numbered placeholders, and
 * fingerprints the filled text with SHA-256. A caller picks an id (directOrderId chooses between
 * the two direct-order texts), then german() hands the template and arguments to shown(), which
 * fails for ids missing from templates. The resulting Shown pairs the id with the exact text, and
 * its hash covers every character, so any change to wording or arguments yields a different hash.
 */
package com.selnotra.app.domain

import java.security.MessageDigest

object OrderConfirmationTexts {
    const val QUOTE_REQUEST = "QUOTE_REQUEST_V1"
    const val DIRECT_ORDER = "DIRECT_ORDER_V1"
    const val DIRECT_ORDER_BINDING = "DIRECT_ORDER_BINDING_V1"
    const val OFFER_ACCEPT = "OFFER_ACCEPT_V1"
    const val OFFER_REVISION = "OFFER_REVISION_V1"
    /**
     * PRICE_CHANGE maps to a text with three placeholders, adding the order as {2}. The
     * PRICE_CHANGE_V1 text, with two placeholders, stays in the map, so both ids still render.
     */
    const val PRICE_CHANGE = "PRICE_CHANGE_V2"
    const val PRICE_CHANGE_V1 = "PRICE_CHANGE_V1"
    const val OFFER_REJECT = "OFFER_REJECT_V1"
    const val CANCEL_RECORD = "CANCEL_RECORD_V1"
    /**
     * Has no entry in templates, so passing it to shown() throws.
     */
    const val ORDER_CONFIRMATION = "ORDER_CONFIRMATION_V1"

    /**
     * These strings are not in templates, so they are never rendered or hashed here.
     */
    const val STORED_NOTE =
        "Gespeichert werden Zeitpunkt, Preis, Angebotsversion, die zugehörigen Dateien und dieser Text."
    const val ORDER_BUTTON = "Zahlungspflichtig bestellen"
    const val ACCEPT_BUTTON = "Angebot verbindlich annehmen"
    const val PRICE_BUTTON = "Geänderten Preis verbindlich freigeben"

    /**
     * Placeholders are zero-based and refer to argument positions. Placeholders without a matching
     * argument stay in the text literally.
     */
    val templates: Map<String, String> = linkedMapOf(
        QUOTE_REQUEST to
            "Unverbindliche Angebotsanfrage: Sie erhalten ein Angebot von {0}. " +
            "Erst wenn Sie dieses Angebot ausdrücklich annehmen, entsteht ein Auftrag. " +
            "Bis dahin entstehen Ihnen keine Kosten.",
        DIRECT_ORDER to
            "Verbindliche Bestellung bei {0}: Ich beauftrage die Fertigung von {1} " +
            "Position(en) nach den übermittelten Dateien, Materialien und Stückzahlen. " +
            "Der angezeigte Gesamtpreis von {2} (brutto) ist ein Richtpreis. Ergibt die " +
            "technische Prüfung einen höheren Preis, beginnt die Fertigung erst nach " +
            "meiner ausdrücklichen Freigabe.",
        DIRECT_ORDER_BINDING to
            "Verbindliche Bestellung bei {0}: Ich beauftrage die Fertigung von {1} " +
            "Position(en) nach den übermittelten Dateien, Materialien und Stückzahlen zum " +
            "Gesamtpreis von {2} (brutto).",
        OFFER_ACCEPT to
            "Ich nehme das Angebot {0}, Version {1}, über {2} (brutto) verbindlich " +
            "an und beauftrage die Fertigung zu den Bedingungen dieses Angebots.",
        OFFER_REVISION to
            "Sie bitten um ein überarbeitetes Angebot. Das ist keine Bestellung; Sie erhalten " +
            "eine neue Angebotsversion.",
        PRICE_CHANGE_V1 to
            "Nach der technischen Prüfung beträgt der Preis {0} (brutto) statt bisher {1}. " +
            "Ich gebe den geänderten Preis verbindlich frei.",
        PRICE_CHANGE to
            "Auftrag {2}: Nach der technischen Prüfung beträgt der Gesamtpreis {0} (brutto) " +
            "statt bisher {1}. Ich gebe den geänderten Preis verbindlich frei. Ohne meine " +
            "Freigabe beginnt die Fertigung nicht.",
        OFFER_REJECT to
            "Ich lehne das Angebot {0}, Version {1}, ab. Es entsteht kein Auftrag.",
        CANCEL_RECORD to
            "Stornierung des Auftrags {0}: storniert am {1} durch {2}. Grund: {3}. " +
            "Die Fertigung wird nicht begonnen oder nicht fortgesetzt."
    )

    data class Shown(val id: String, val text: String) {
        // Recomputed on every read from the UTF-8 bytes, so umlauts change the hash.
        val sha256: String get() = OrderConfirmationTexts.sha256(text)
    }

    fun shown(
        id: String,
        render: (template: String, args: Array<out String>) -> String,
        vararg args: String
    ): Shown {
        // An unknown id throws IllegalStateException instead of producing an empty text.
        val template = templates[id]
            ?: error("unknown confirmation text $id")
        return Shown(id, render(template, args))
    }

    /**
     * For example, german(OFFER_REJECT, "A-7", "2") yields "Ich lehne das Angebot A-7, Version 2,
     * ab. …". Any extra arguments are ignored.
     */
    fun german(id: String, vararg args: String): Shown =
        shown(
            id,
            render = { template, values ->
                // Highest index first, so "{1}" is not replaced inside "{10}".
                values.indices.reversed().fold(template) { result, index ->
                    result.replace("{$index}", values[index])
                }
            },
            args = *args
        )

    /**
     * true selects the fixed-price wording; false selects the guide-price wording, which requires
     * approval before work continues at a higher price.
     */
    fun directOrderId(binding: Boolean) =
        if (binding) DIRECT_ORDER_BINDING else DIRECT_ORDER

    /**
     * Each byte is formatted as two lowercase hex digits, giving 64 characters.
     */
    fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
