/*
 * Holds a collision finding with its suggestions and renders both as a single summary line.
 */
package com.selnotra.app.domain

data class CollisionReport(
    val problem: String,
    val why: String,
    val suggestions: List<CollisionSuggestion>,
) {
    /** Fasst Problem und Vorschläge in einer Zeile zusammen. */
    val line: String
        get() {
            if (suggestions.isEmpty()) {
                return "$problem · kein passendes Standard-Messer/Stempel im Katalog · " +
                    "Vorbiegen oder Hornmatrize prüfen"
            }
            // Two suggestions A and B give "problem · Vorschlag: A · oder B".
            val rec = suggestions.joinToString(" · oder ") { it.headline }
            return "$problem · Vorschlag: $rec"
        }
}
