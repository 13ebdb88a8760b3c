package com.selnotra.app.domain

/**
 * A confirmation sent for a deal: which text was sent, when, and for how much.
 */
data class ConfirmationRecord(
    val kind: String,        // kind of confirmation
    val textId: String,      // template id
    val textSha256: String,  // SHA-256 hash of the text
    val text: String,        // confirmation text
    val atEpochMs: Long,
    val grossCents: Long,    // gross amount in cents
    val offerRef: String = "",
)
