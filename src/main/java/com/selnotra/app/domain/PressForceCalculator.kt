/*
 * Estimates free V-bending press force in metric tons. The string entry point parses the bend
 * length, accepting a decimal comma, and delegates to the length-based variant. Any unparsable or
 * non-positive input, or an unknown material, yields 0.0.
 */
package com.selnotra.app.domain

/** Näherungsformel für das freie V-Biegen. */
object PressForceCalculator {
    fun calculateTons(draft: QuoteDraft, tool: ToolSetup): Double {
        val length = draft.bendLengthMm.replace(',', '.').toDoubleOrNull() ?: return 0.0
        return calculateTonsForLength(draft, tool, length)
    }

    fun calculateTonsForLength(draft: QuoteDraft, tool: ToolSetup, length: Double): Double {
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: return 0.0
        if (thickness <= 0.0 || length <= 0.0 || tool.dieOpeningMm <= 0.0) return 0.0
        if (MaterialLibrary.knownName(draft.material).isBlank()) return 0.0

        val tensile = MaterialLibrary.resolve(draft.material).tensileStrengthMpa
        val forceKilonewtons = 1.42 * tensile * length * thickness * thickness / tool.dieOpeningMm / 1_000.0
        // Dividing kilonewtons by standard gravity 9.80665 gives tonnes-force.
        return forceKilonewtons / 9.80665
    }
}
