package com.selnotra.app.domain

/**
 * Deduplikation von „ · "-getrennten Belegtexten. Flat-Belege gelten als gleich, wenn Klasse und
 * Zahlen-Signatur übereinstimmen; alle anderen Belege nur bei identischem Text.
 */
object EvidenceNotes {
    fun dedupe(message: String): String {
        val seen = LinkedHashSet<String>()
        return message.split(" · ")
            .mapNotNull { raw ->
                val part = raw.trim()
                // Empty segments are dropped; the first note of each identity wins, in original
                // order.
                if (part.isEmpty()) null else if (seen.add(identity(part))) part else null
            }
            .joinToString(" · ")
    }

    private fun identity(part: String): String {
        val kind = when {
            // Checked before MEASURED_FLAT_EXTENT, whose text it contains.
            part.contains("MEASURED_FLAT_EXTENT_UNIT_UNCONFIRMED") -> "flat-dxf-unconfirmed"
            part.contains("MEASURED_FLAT_EXTENT") -> "flat-dxf-measured"
            part.contains("ESTIMATED") && (part.contains("Flat") || part.contains("FLAT")) ->
                "flat-step-estimated"
            else -> return part // andere Belege werden nur über den vollen Text verglichen
        }
        // Numbers are joined with "x" and commas normalised, so "120,5 x 80" and "120.5 x 80" both
        // give "120.5x80".
        val nums = Regex("""\d+(?:[.,]\d+)?""").findAll(part)
            .joinToString("x") { it.value.replace(',', '.') }
        return "$kind|$nums"
    }
}
