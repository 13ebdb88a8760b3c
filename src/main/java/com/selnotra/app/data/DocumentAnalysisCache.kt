/*
 * Saves a finished GeometryAnalysis as a hidden JSON file next to its source document and reads it
 * back later. save flattens every field, including the evidence and question lists, into one
 * JSONObject. It writes that object to a temporary file and then moves it into place. load accepts
 * the file only when the stored version, source length and source modification time all match the
 * current values. Otherwise, or on any read or parse error, it returns null. Both methods find the
 * file through cacheFile, so the two always agree on its location.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.ClarificationQuestion
import com.selnotra.app.domain.EvidenceState
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.GeometryEvidence
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Persists completed drawing-analysis results beside an imported source document.  The cache is
 * keyed by the source file's length and modification time; when either no longer matches, the
 * cached entry is ignored.
 */
object DocumentAnalysisCache {
    /**
     * Every saved entry records this number, and load discards any entry whose stored number
     * differs. Raising it therefore makes all older entries count as missing.
     */
    private const val VERSION = 40

    /**
     * Everything runs inside runCatching, so any exception gives null instead of reaching the
     * caller. That includes unreadable files, malformed JSON and a missing key read with
     * getString.
     */
    fun load(source: File): GeometryAnalysis? = runCatching {
        val file = cacheFile(source)
        if (!file.isFile) return@runCatching null
        // optInt and optLong return 0 for absent keys, so a file with no "version" key reads as 0
        // and is rejected.
        val json = JSONObject(file.readText())
        if (json.optInt("version") != VERSION ||
            json.optLong("sourceLength") != source.length() ||
            json.optLong("sourceModified") != source.lastModified()
        ) return@runCatching null

        // Most fields use opt* readers, so an absent key becomes 0, false, "" or NaN (optDouble)
        // rather than an error. Only format and the string keys inside evidence and question items
        // are required. An unrecognised evidence state name falls back to MISSING instead of
        // failing the whole entry.
        GeometryAnalysis(
            format = json.getString("format"),
            widthMm = json.optDouble("widthMm"),
            heightMm = json.optDouble("heightMm"),
            closedContours = json.optInt("closedContours"),
            holes = json.optInt("holes"),
            bendLines = json.optInt("bendLines"),
            supported = json.optBoolean("supported"),
            message = json.optString("message"),
            depthMm = json.optDouble("depthMm"),
            confidencePercent = json.optInt("confidence"),
            thicknessCandidateMm = json.optDouble("thickness"),
            bendRadiiMm = json.optJSONArray("radii").toDoubles(),
            bendAnglesDeg = json.optJSONArray("angles").toDoubles(),
            pageCount = json.optInt("pages"),
            pixelWidth = json.optInt("pixelWidth"),
            pixelHeight = json.optInt("pixelHeight"),
            drawingCoveragePercent = json.optInt("coverage"),
            evidence = json.optJSONArray("evidence").toObjects().map { item ->
                GeometryEvidence(
                    key = item.getString("key"), label = item.getString("label"), value = item.getString("value"),
                    source = item.getString("source"), confidencePercent = item.optInt("confidence"),
                    state = runCatching { EvidenceState.valueOf(item.getString("state")) }.getOrDefault(EvidenceState.MISSING),
                )
            },
            clarificationQuestions = json.optJSONArray("questions").toObjects().map { item ->
                ClarificationQuestion(
                    key = item.getString("key"), question = item.getString("question"), reason = item.getString("reason"),
                )
            },
            inferredFlangeLengthsMm = json.optJSONArray("inferredFlanges").toDoubles(nullable = true),
            inferredBendDirections = json.optJSONArray("inferredDirections").toStrings(nullable = true),
            automaticFoldConfidence = json.optInt("automaticFoldConfidence"),
            inferredHoleSpecifications = json.optString("inferredHoles"),
            inferredNotchSpecifications = json.optString("inferredNotches"),
            inferredCutContours = json.optString("inferredCutContours"),
            inferredOuterContour = json.optString("inferredOuterContour"),
            inferredBendLengthMm = json.optDouble("inferredBendLength"),
            inferredASide = json.optString("inferredASide"),
            inferredEngraveSpecifications = json.optString("inferredEngrave"),
            engraveCount = json.optInt("engraveCount"),
            inferredMaterial = json.optString("inferredMaterial"),
            inferredDimensionBasis = json.optString("inferredDimensionBasis"),
            inferredCountersinkNote = json.optString("inferredCountersinkNote"),
            inferredCountersinkAngleDeg = json.optDouble("inferredCountersinkAngle"),
            inferredCountersinkOuterDiaMm = json.optDouble("inferredCountersinkOuter"),
            inferredChamferNote = json.optString("inferredChamferNote"),
            inferredMiterNote = json.optString("inferredMiterNote"),
            inferredBlindHoleNote = json.optString("inferredBlindHoleNote"),
            inferredCounterboreNote = json.optString("inferredCounterboreNote"),
            inferredThreadNote = json.optString("inferredThreadNote"),
        )
    }.getOrNull()

    /**
     * Returns a failed Result instead of throwing, so a failed save leaves the analysis usable.
     * Every key written here must match the key load reads. Several are shortened, such as
     * "confidence", "radii", "pages" and "coverage".
     */
    fun save(source: File, analysis: GeometryAnalysis): Result<Unit> = runCatching {
        val json = JSONObject().apply {
            // The source's length and timestamp are taken at save time. Any later edit to the
            // source changes at least one of them in most cases, and load then rejects the entry.
            put("version", VERSION); put("sourceLength", source.length()); put("sourceModified", source.lastModified())
            put("format", analysis.format); put("widthMm", analysis.widthMm); put("heightMm", analysis.heightMm)
            put("depthMm", analysis.depthMm); put("closedContours", analysis.closedContours); put("holes", analysis.holes)
            put("bendLines", analysis.bendLines); put("supported", analysis.supported); put("message", analysis.message)
            put("confidence", analysis.confidencePercent); put("thickness", analysis.thicknessCandidateMm)
            put("radii", JSONArray(analysis.bendRadiiMm)); put("angles", JSONArray(analysis.bendAnglesDeg))
            put("pages", analysis.pageCount); put("pixelWidth", analysis.pixelWidth)
            put("pixelHeight", analysis.pixelHeight); put("coverage", analysis.drawingCoveragePercent)
            // Per-bend lists may hold null for unknown entries. Load reads them back with the
            // nullable readers, so those positions stay null rather than failing.
            put("inferredFlanges", JSONArray(analysis.inferredFlangeLengthsMm))
            put("inferredDirections", JSONArray(analysis.inferredBendDirections))
            put("automaticFoldConfidence", analysis.automaticFoldConfidence)
            put("inferredHoles", analysis.inferredHoleSpecifications)
            put("inferredNotches", analysis.inferredNotchSpecifications)
            put("inferredCutContours", analysis.inferredCutContours)
            put("inferredOuterContour", analysis.inferredOuterContour)
            put("inferredBendLength", analysis.inferredBendLengthMm)
            put("inferredMaterial", analysis.inferredMaterial)
            put("inferredDimensionBasis", analysis.inferredDimensionBasis)
            put("inferredCountersinkNote", analysis.inferredCountersinkNote)
            put("inferredCountersinkAngle", analysis.inferredCountersinkAngleDeg)
            put("inferredCountersinkOuter", analysis.inferredCountersinkOuterDiaMm)
            put("inferredChamferNote", analysis.inferredChamferNote)
            put("inferredMiterNote", analysis.inferredMiterNote)
            put("inferredBlindHoleNote", analysis.inferredBlindHoleNote)
            put("inferredCounterboreNote", analysis.inferredCounterboreNote)
            put("inferredThreadNote", analysis.inferredThreadNote)
            put("inferredEngrave", analysis.inferredEngraveSpecifications)
            put("engraveCount", analysis.engraveCount)
            put("inferredASide", analysis.inferredASide)
            put("evidence", JSONArray().apply {
                analysis.evidence.forEach { item -> put(JSONObject().apply {
                    put("key", item.key); put("label", item.label); put("value", item.value)
                    // The state is stored by enum name so that EvidenceState.valueOf in load can
                    // restore it.
                    put("source", item.source); put("confidence", item.confidencePercent); put("state", item.state.name)
                }) }
            })
            put("questions", JSONArray().apply {
                analysis.clarificationQuestions.forEach { item -> put(JSONObject().apply {
                    put("key", item.key); put("question", item.question); put("reason", item.reason)
                }) }
            })
        }
        val destination = cacheFile(source)
        // The temporary file sits in the same directory as the destination. For source part.pdf
        // this gives .part.pdf.analysis.json.tmp.
        val temporary = File(destination.parentFile, "${destination.name}.tmp")
        // The full JSON text is written before the destination is touched. A failure here leaves
        // any existing cache file unchanged and makes save return a failure.
        temporary.writeText(json.toString())
        // renameTo reports failure by returning false rather than throwing, so that case is
        // handled explicitly here.
        if (!temporary.renameTo(destination)) {
            // If the rename fails, copy the temporary contents over and remove the temporary file.
            destination.writeText(temporary.readText())
            // The boolean result of delete is ignored. A leftover .tmp file is simply overwritten
            // by the next save.
            temporary.delete()
        }
    }

    /**
     * The leading dot hides the file on Unix-like systems. For source part.pdf in a folder, the
     * cache is .part.pdf.analysis.json in that same folder.
     */
    private fun cacheFile(source: File): File = File(source.parentFile, ".${source.name}.analysis.json")
    /**
     * A missing (null) array gives an empty list, so an absent evidence or questions key loads as
     * no items.
     */
    private fun JSONArray?.toObjects(): List<JSONObject> =
        if (this == null) emptyList() else List(length()) { index -> getJSONObject(index) }
    /**
     * getDouble throws on an entry it cannot read as a number, and runCatching in load turns that
     * into a null result.
     */
    private fun JSONArray?.toDoubles(): List<Double> =
        if (this == null) emptyList() else List(length()) { index -> getDouble(index) }
    /** Per-bend lists keep their unknown (JSON null) entries as null. */
    private fun JSONArray?.toDoubles(nullable: Boolean): List<Double?> =
        if (this == null) emptyList() else List(length()) { index -> if (nullable && isNull(index)) null else getDouble(index) }
    /**
     * Each entry is read with getString, with the same empty-list result for a null array.
     */
    private fun JSONArray?.toStrings(): List<String> =
        if (this == null) emptyList() else List(length()) { index -> getString(index) }
    /**
     * With nullable true, a JSON null entry becomes null instead of being passed to getString.
     */
    private fun JSONArray?.toStrings(nullable: Boolean): List<String?> =
        if (this == null) emptyList() else List(length()) { index -> if (nullable && isNull(index)) null else getString(index) }
}
