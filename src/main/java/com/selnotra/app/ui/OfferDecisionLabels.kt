package com.selnotra.app.ui

import com.selnotra.app.domain.LF
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A server date (ISO, e.g. an offer's validUntil) in the active language's format; other text unchanged. */
internal fun offerDateLabel(iso: String): String =
    runCatching { isoDateLabel(LocalDate.parse(iso.trim())) }.getOrDefault(iso)

/** The moment of a customer's decision: its date as [offerDateLabel] shows it, then the local time. */
internal fun decisionMomentLabel(epochMs: Long): String {
    val moment = Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault())
    return isoDateLabel(moment.toLocalDate()) + " " + DateTimeFormatter.ofPattern("HH:mm").format(moment)
}

/** The note the office gave a revised offer version. */
internal fun revisionNoteLabel(note: String): String = LF("Überarbeitung: {0}", note.trim())
