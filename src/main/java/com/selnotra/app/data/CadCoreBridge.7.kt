package com.selnotra.app.data

import com.selnotra.app.domain.GeometryMeshFace
import org.json.JSONObject

class CadCoreBridge {
    /**
     * length is stored as given and is not checked against end minus start.
     */
    data class IntervalReport(
        val start: Double,
        val end: Double,
        val length: Double,
        val confidence: Double
    )

    data class LengthTerm(
        val name: String,
        val millimeters: Double,
        val note: String
    )

    data class MaterialNote(
        val value: String,
        val kind: String,
        val provenance: String
    )

    /**
     * blankAreaMm2 and blankCutLengthMm default to 0.0, so an omitted value reads the same as a
     * measured zero. Data-class equality includes raw, and JSONObject compares by identity, so
     * equal fields with separate raw objects are not equal.
     */
    data class Report(
        val ok: Boolean,
        val error: String,
        val importStatus: String,
        val representation: String,
        val thickness: Double,
        val thicknessConfidence: Double,
        val topology: String,
        val bodyX: Double,
        val bodyY: Double,
        val bodyZ: Double,
        val flatLong: Double,
        val flatShort: Double,
        val blankAreaMm2: Double = 0.0,
        val blankCutLengthMm: Double = 0.0,
        val flangeLengths: List<Double>,
        val previewMesh: List<GeometryMeshFace>,
        val flatStatus: String,
        val kFactor: Double,
        val kSource: String,
        val geometryConfidence: String,
        val parameterConfidence: String,
        val flatConfidence: String,
        val materials: List<MaterialNote>,
        val bends: List<BendReport>,
        val holes: List<HoleReport>,
        val slots: List<SlotReport>,
        val cutouts: Int,
        val cutoutReports: List<SlotReport>,
        val lengthTerms: List<LengthTerm>,
        val conflicts: List<String>,
        val warnings: List<String>,
        val alignment: String?,
        val materialConflict: Boolean,
        val raw: JSONObject
    )
}
