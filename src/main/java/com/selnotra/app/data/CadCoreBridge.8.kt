package com.selnotra.app.data

import com.selnotra.app.domain.GeometryMeshFace
import org.json.JSONObject

object CadCoreBridge {

    /**
     * Used for both slots and cutoutReports in Report, so one width, length, x and y shape
     * describes both kinds of opening.
     */
    data class SlotReport(
        val width: Double,
        val length: Double,
        val x: Double,
        val y: Double,
    )

    /**
     * Keeps the source JSONObject in raw next to the typed fields. error is a non-null String, and
     * alignment is the only nullable field.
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
        val blankAreaMm2: Double,
        val blankCutLengthMm: Double,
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
        val raw: JSONObject,
    )

}
