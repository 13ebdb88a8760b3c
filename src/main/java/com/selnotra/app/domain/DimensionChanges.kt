package com.selnotra.app.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Flange length changes of a draft (QuoteDraft.dimensionChanges, LocalOrder.dimensionChanges), kept
 * as a JSON list. Technik applies a change at once; anyone else proposes it, and Technik accepts or
 * rejects the proposal. The reason is stored as an untranslated key such as "Kollision".
 */
object DimensionChanges {
    data class Entry(
        val flange: Int,
        val fromMm: String,
        val toMm: String,
        val reason: String,
        val proposal: Boolean,
    )

    /** Blank or unreadable text gives no entries. */
    fun parse(raw: String): List<Entry> {
        if (raw.isBlank()) return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            Entry(o.optInt("flange"), o.optString("fromMm"), o.optString("toMm"), o.optString("reason"), o.optBoolean("proposal"))
        }
    }

    fun proposals(raw: String): List<Entry> = parse(raw).filter { it.proposal }

    fun applied(raw: String): List<Entry> = parse(raw).filterNot { it.proposal }

    /** The two flanges (1-based) beside the step's bend: bend n lies between flange n and n + 1. */
    fun flangesAt(step: BendSequenceStep, flangeCount: Int): List<Int> =
        listOf(step.bendNumber, step.bendNumber + 1).filter { it in 1..flangeCount }

    /** Why the flange at this step must change: a tooling hit is a collision. */
    fun reasonFor(step: BendSequenceStep): String? = if (step.toolingHit) "Kollision" else null

    /** Sets the flange to the new length at once; null when the flange or value is not a new, valid length. */
    fun apply(draft: QuoteDraft, flange: Int, newValue: String, reason: String): QuoteDraft? {
        val entry = entry(draft, flange, newValue, reason, proposal = false) ?: return null
        return changed(draft, entry).copy(dimensionChanges = encode(parse(draft.dimensionChanges) + entry))
    }

    /** Records the new length as a proposal; the flange chain stays as it is. */
    fun propose(draft: QuoteDraft, flange: Int, newValue: String, reason: String): QuoteDraft? {
        val entry = entry(draft, flange, newValue, reason, proposal = true) ?: return null
        return draft.copy(dimensionChanges = encode(parse(draft.dimensionChanges) + entry))
    }

    /** Applies a proposal to the flange chain; a proposal that no longer fits is only dropped. */
    fun accept(draft: QuoteDraft, entry: Entry): QuoteDraft {
        val rest = draft.copy(dimensionChanges = encode(parse(draft.dimensionChanges) - entry))
        return apply(rest, entry.flange, entry.toMm, entry.reason) ?: rest
    }

    fun reject(draft: QuoteDraft, entry: Entry): QuoteDraft =
        draft.copy(dimensionChanges = encode(parse(draft.dimensionChanges) - entry))

    private fun entry(draft: QuoteDraft, flange: Int, newValue: String, reason: String, proposal: Boolean): Entry? {
        val lengths = FlangeChainEditor.displayed(draft)
        val from = lengths.getOrNull(flange - 1)?.takeIf { it.isNotBlank() } ?: return null
        val value = newValue.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 && it.isFinite() } ?: return null
        val to = GeometryFormat.mm(value)
        if (from.replace(',', '.').toDoubleOrNull() == value) return null
        return Entry(flange, from, to, reason, proposal)
    }

    private fun changed(draft: QuoteDraft, entry: Entry): QuoteDraft {
        val lengths = FlangeChainEditor.displayed(draft).toMutableList()
        lengths[entry.flange - 1] = entry.toMm
        return FlangeChainEditor.apply(draft, lengths)
    }

    private fun encode(entries: List<Entry>): String =
        if (entries.isEmpty()) "" else JSONArray(entries.map {
            JSONObject().put("flange", it.flange).put("fromMm", it.fromMm).put("toMm", it.toMm)
                .put("reason", it.reason).put("proposal", it.proposal)
        }).toString()
}
