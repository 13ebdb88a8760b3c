package com.selnotra.app.domain

/** Engraving marks (the draft's engrave specifications, "x;y;d" rows) placed on a solid. */
object EngravingMarks {

    data class Mark(val center: Vec3, val normal: Vec3, val radiusMm: Double)

    /**
     * The marks lie on the top face of the flat blank, like the solid's other decals; a bent
     * solid carries none.
     */
    fun of(draft: QuoteDraft, solid: BendSolid): List<Mark> {
        if (solid.cadMesh || solid.operations > 0 || solid.faces.isEmpty()) return emptyList()
        val half = solid.thicknessMm / 2.0
        return draft.engraveSpecifications.split('|').mapNotNull { row ->
            val v = row.split(';').mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }
            if (v.size < 3 || v[2] <= 0.0) return@mapNotNull null
            Mark(Vec3(v[0], half, v[1]), Vec3(0.0, 1.0, 0.0), v[2] / 2.0)
        }
    }
}
