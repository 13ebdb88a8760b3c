package com.selnotra.app.domain

/**
 * Das Zusatz-Teil: Material, Dicke, Stückzahl und Maße für die
 * Formel-Variablen. Bei Kundenteilen werden die Maße direkt erfasst, sonst
 * kommen sie aus der Geometrie/Messung der Zeichnung im Angebots-Entwurf.
 */
data class AddOnPart(
    val material: String,
    val thicknessMm: String,
    val pieces: String,
    val lengthMm: String = "",
    val widthMm: String = "",
    val heightMm: String = "",
) {
    companion object {
        /**
         * Das Teil eines Zusatz-Auftrags: Kundenteile = erfasste Maße, sonst
         * aus der Geometrie des Zeichnungs-Entwurfs.
         */
        fun of(order: AddOnOrder, draft: QuoteDraft?): AddOnPart =
            if (order.customerParts || draft == null) {
                AddOnPart(
                    order.partMaterial, order.partThicknessMm, order.partPieces,
                    order.partLengthMm, order.partWidthMm, order.partHeightMm,
                )
            } else {
                fromDraft(draft)
            }

        /**
         * Maße für die Formelvariablen: bei STEP die Geometrie-Abmessungen,
         * sonst die gemessenen Abwicklungsmaße (ersatzweise die Geometrie)
         * und die Blechdicke.
         */
        fun fromDraft(draft: QuoteDraft): AddOnPart {
            val stepList = setOf("stp", "step", "ste")
            // Lowercase so that ".STP" also matches. A name without a dot is compared as a whole.
            val isStep = draft.fileName.substringAfterLast('.').lowercase() in stepList
            val measured = if (isStep) {
                listOf(draft.geometryWidthMm, draft.geometryHeightMm, draft.geometryDepthMm)
            } else {
                // Flat pattern: measured length and width, each falling back to the geometry if
                // blank. The third measure is the sheet thickness.
                listOf(
                    draft.measuredFlatLengthMm.ifBlank { draft.geometryWidthMm },
                    draft.measuredFlatWidthMm.ifBlank { draft.geometryHeightMm },
                    draft.thicknessMm,
                )
            }
            // Operator measures are used only if all three are positive. Otherwise the measured
            // values are kept, even if incomplete.
            val dims = when {
                hasMeasures(measured) -> measured
                // Nicht messbar: Bediener-Maße, sofern vollständig erfasst.
                hasMeasures(
                    listOf(
                        draft.addOns.partLengthMm, draft.addOns.partWidthMm,
                        draft.addOns.partHeightMm,
                    ),
                ) -> listOf(
                    draft.addOns.partLengthMm, draft.addOns.partWidthMm,
                    draft.addOns.partHeightMm,
                )
                else -> measured
            }
            // Every branch yields exactly three entries, so indexes 0 to 2 always exist.
            return AddOnPart(
                material = draft.material,
                thicknessMm = draft.thicknessMm,
                pieces = draft.quantity,
                lengthMm = dims[0],
                widthMm = dims[1],
                heightMm = dims[2],
            )
        }

        /** Drei Maße vollständig und > 0. */
        fun hasMeasures(dims: List<String>): Boolean = dims.size == 3 && dims.all {
            (it.trim().replace(',', '.').toDoubleOrNull() ?: 0.0) > 0.0
        }

        /** Die Maße aus der Datei des Entwurfs. */
        fun fileMeasures(draft: QuoteDraft): List<String> {
            // Same file-based choice as in fromDraft, but without the operator fallback. Keep both
            // in step.
            val stepList = setOf("stp", "step", "ste")
            val isStep = draft.fileName.substringAfterLast('.').lowercase() in stepList
            return if (isStep) {
                listOf(draft.geometryWidthMm, draft.geometryHeightMm, draft.geometryDepthMm)
            } else {
                listOf(
                    draft.measuredFlatLengthMm.ifBlank { draft.geometryWidthMm },
                    draft.measuredFlatWidthMm.ifBlank { draft.geometryHeightMm },
                    draft.thicknessMm,
                )
            }
        }
    }
}
