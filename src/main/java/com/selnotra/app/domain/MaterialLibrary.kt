/*
 * Resolves free-text material names to specs from the built-in catalog plus user-defined entries,
 * rejecting text that looks like STEP file header data and otherwise falling back to a generic
 * spec. resolve tries an exact name, then an exact or space-free alias, then the longest alias
 * contained in the input; knownName and resolveOrNull report whether a real match was found.
 * useOwn replaces the user list, which all and resolve read.
 */
package com.selnotra.app.domain

object MaterialLibrary {

    /** Setzt die eigenen Werkstoffe aus dem gespeicherten Text. */
    fun useOwn(stored: String) { own = OwnMaterials.specs(stored) }

    /**
     * Returned for blank, metadata-like or unmatched input; knownName detects it by its name.
     */
    private val fallback = MaterialSpec(
        name = "Unbekannter Werkstoff",
        aliases = emptyList(),
        densityKgDm3 = 7.85,
        tensileStrengthMpa = 450.0,
        minimumRadiusFactor = 1.0,
        defaultKFactor = 0.33,
    )

    /**
     * Volatile so a list set by useOwn is seen by other threads; it is only ever replaced as a
     * whole.
     */
    @Volatile private var own: List<MaterialSpec> = emptyList()

    val all: List<MaterialSpec> get() = materialCatalog + own

    fun looksLikeStepMetadata(value: String): Boolean {
        val text = value.lowercase()
        return listOf(
            "open cascade",
            "opencascade",
            "translator",
            "preprocessor",
            "iso-10303",
            "configuration control",
            "geometric representation",
            "file_name",
            "file_description",
            "file_schema",
            "step converter",
            "cad exporter",
            "kernel",
            "autodesk",
            "inventor",
            "solidworks",
            "freecad",
            "parasolid",
            "acis",
        ).any { text.contains(it) }
    }

    /** Name des direkt erkannten Werkstoffs; leer, wenn nichts erkannt wurde oder nur der Fallback greift. */
    fun knownName(value: String): String {
        val raw = value.trim()
        if (raw.isBlank() || looksLikeStepMetadata(raw)) return ""
        return resolve(raw).name.takeUnless { it == fallback.name }.orEmpty()
    }

    fun resolve(value: String): MaterialSpec {
        val raw = value.trim()
        if (raw.isBlank()) return fallback
        if (looksLikeStepMetadata(raw)) return fallback
        materialCatalog.firstOrNull { it.name.equals(raw, ignoreCase = true) }?.let { return it }
        own.firstOrNull { it.name.equals(raw, ignoreCase = true) }?.let { return it }
        // Own materials take part only in the exact-name step; the alias steps below search the
        // catalog alone. Example: "S 235·JR" normalizes to "s235jr".
        val normalized = raw.lowercase().replace(" ", "").replace("·", "")
        materialCatalog.firstOrNull { material ->
            material.aliases.any { alias ->
                alias.equals(raw, ignoreCase = true) ||
                    alias.replace(" ", "") == normalized
            }
        }?.let { return it }
        // Längster Alias zuerst, damit spezifischere Treffer gewinnen.
        return materialCatalog
            .flatMap { material ->
                material.aliases.map { alias -> alias to material }
            }
            .sortedByDescending { (alias, _) -> alias.length }
            .firstOrNull { (alias, _) ->
                val normalizedAlias = alias.lowercase().replace(" ", "")
                normalized.contains(normalizedAlias)
            }
            ?.second ?: fallback
    }

    /**
     * Goes through knownName first, so blank, metadata and fallback results become null.
     */
    fun resolveOrNull(value: String): MaterialSpec? =
        knownName(value).takeIf { it.isNotBlank() }?.let(::resolve)
}
