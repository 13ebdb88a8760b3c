/*
 * Runs an external CAD report executable on a STEP file, with an optional companion drawing, reads
 * its JSON output into Report, and turns that into a GeometryAnalysis. binary() looks for the
 * executable in three places in order: an environment override, the candidate paths, then a copy
 * extracted from classpath resources. analyzeStep starts the executable, cuts the JSON out of its
 * output and parses it with parse, and may then relabel a unit conflict. analyze adds a mesh built
 * from the STEP text, tube and 3-D feature data, plate flat sizing and a DXF merge.
 * toGeometryAnalysis turns the report into evidence, questions, hypotheses, bend records and
 * flat-pattern values, and reorients the preview mesh and fold lines through viewerAxes.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.BendEvidence
import com.selnotra.app.domain.BendGeometry
import com.selnotra.app.domain.BendRecords
import com.selnotra.app.domain.FlatPatternMerge
import com.selnotra.app.domain.ClarificationQuestion
import com.selnotra.app.domain.DetectedBend
import com.selnotra.app.domain.EvidenceState
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.GeometryCircle
import com.selnotra.app.domain.GeometryEvidence
import com.selnotra.app.domain.GeometryHypothesis
import com.selnotra.app.domain.GeometryMeshFace
import com.selnotra.app.domain.KFactorRule
import com.selnotra.app.domain.MaterialLibrary
import com.selnotra.app.domain.ModelFeature
import com.selnotra.app.domain.PlateFlat
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Holds no fields, so each result depends only on the arguments, the files read, the system
 * properties and the environment.
 */
object CadCoreBridge {

    /**
     * Viewer axis order for the preview mesh: the widest in-plane axis, the other in-plane axis,
     * then the axis the bend lines mostly run along, followed by -1 when that order is left-handed
     * (so the last axis gets mirrored) or 1 otherwise.
     */
    private fun viewerAxes(report: Report): List<Int>? {
        // With no preview mesh there is nothing to orient, so callers keep the mesh unchanged and
        // get no fold lines.
        val mesh = report.previewMesh
        if (mesh.isEmpty()) return null
        // Takes the first bend axis that has exactly three components, one of which has a
        // magnitude above 0.9, so it is nearly parallel to a coordinate axis. For example, (0.05,
        // 0.99, 0.0) qualifies and (0.7, 0.7, 0.0) does not; with no such bend the result is null.
        val axis = report.bends.map { it.axis }.firstOrNull { a ->
            a.size == 3 && a.any { Math.abs(it) > 0.9 }
        } ?: return null
        // The depth axis is the index of the largest axis component: for (0.05, 0.99, 0.0) it is
        // 1, which leaves the in-plane axes [0, 2].
        val depth = axis.indices.maxByOrNull { Math.abs(axis[it]) } ?: return null
        val plane = (0..2).filter { it != depth }
        // Span of each in-plane axis over every vertex of every face; an axis with no values
        // counts as 0.
        val spans = plane.associateWith { index ->
            val v = mesh.flatMap { face -> when (index) { 0 -> face.x; 1 -> face.y; else -> face.z } }
            if (v.isEmpty()) 0.0 else v.max() - v.min()
        }
        // On equal spans maxByOrNull keeps the first entry, so the lower axis index becomes the
        // wide axis.
        val wide = plane.maxByOrNull { spans[it] ?: 0.0 } ?: return null
        val high = plane.first { it != wide }
        val cycles = listOf(listOf(0, 1, 2), listOf(1, 2, 0), listOf(2, 0, 1))
        // The cyclic orders of 0, 1, 2 keep handedness and the others are reflections. Example:
        // wide 2, high 0, depth 1 gives [2, 0, 1], which is cyclic, so the sign is 1. Wide 0, high
        // 2, depth 1 gives [0, 2, 1], which is not cyclic, so the sign is -1 and the third axis is
        // negated.
        val mirrored = listOf(wide, high, depth) !in cycles
        // The list always has four entries: three source axis indices and a sign. orientForViewer
        // and foldLinesForViewer index positions 0 to 3.
        return listOf(wide, high, depth, if (mirrored) -1 else 1)
    }

    /**
     * Rebuilds each face from source axes axes[0], axes[1] and axes[2], with the third list
     * multiplied by the sign. The colour is kept, and true is passed as the fifth argument.
     */
    private fun orientForViewer(report: Report): List<GeometryMeshFace> {
        val axes = viewerAxes(report) ?: return report.previewMesh
        fun pick(face: GeometryMeshFace, index: Int): List<Double> = when (index) {
            0 -> face.x
            1 -> face.y
            else -> face.z
        }
        // Every face is mapped, so the output has exactly as many faces as the preview mesh.
        return report.previewMesh.map { face ->
            GeometryMeshFace(
                pick(face, axes[0]),
                pick(face, axes[1]),
                pick(face, axes[2]).map { it * axes[3] },
                face.colorArgb,
                true,
            )
        }
    }

    /** Each fold line as origin (3), direction (3) and length, in viewer axes. */
    private fun foldLinesForViewer(report: Report): List<List<Double>> {
        // Without viewer axes no fold lines are produced, even when bends exist.
        val axes = viewerAxes(report) ?: return emptyList()
        // Bends whose origin or axis lacks three components are dropped, so positions in this list
        // need not match positions in report.bends.
        return report.bends.mapNotNull { bend ->
            val point = bend.origin.takeIf { it.size == 3 } ?: return@mapNotNull null
            val direction = bend.axis.takeIf { it.size == 3 } ?: return@mapNotNull null
            // Uses the same permutation and sign as orientForViewer, so the lines land on the
            // reoriented mesh. The direction's third component is flipped as well.
            listOf(
                point[axes[0]],
                point[axes[1]],
                point[axes[2]] * axes[3],
                direction[axes[0]],
                direction[axes[1]],
                direction[axes[2]] * axes[3],
                bend.length,
            )
        }
    }

    /** The CAD report executable: the SELNOTRA_CAD_REPORT override first, then the known candidate locations. */
    fun binary(): File? {
        // The override is used only when it names an existing executable file; otherwise the
        // search falls through to the candidates.
        System.getenv("SELNOTRA_CAD_REPORT")?.takeIf { it.isNotBlank() }?.let(::File)
            ?.takeIf { it.isFile && it.canExecute() }
            ?.let { return it }
        // Missing system properties become empty strings. The resources directory can be null and
        // is passed on as such.
        val os = System.getProperty("os.name") ?: ""
        val arch = System.getProperty("os.arch") ?: ""
        val composeRes = System.getProperty("compose.application.resources.dir")
        val userDir = System.getProperty("user.dir") ?: ""
        // resourceExtracted runs while this list is built, so every call reads the resource and
        // may write the temp copy, even when an earlier candidate is then chosen.
        val candidates = CadReportPaths.candidateFiles(os, arch, composeRes, userDir) +
            listOfNotNull(resourceExtracted(os, arch))
        // Returns the first candidate that is an executable file, in list order, or null when none
        // is.
        return candidates.firstOrNull { it.isFile && it.canExecute() }
    }


  /** 同梱バイナリを一時ディレクトリへ展開する。内容が同じ（SHA-256 一致）なら既存ファイルを再利用する。 */
  private fun resourceExtracted(osName: String, osArch: String): File? {
    // Only the first relative candidate for this OS and architecture is looked up as a classpath
    // resource.
    val relative = CadReportPaths.relativeCandidates(osName, osArch).firstOrNull() ?: return null
    // The whole resource is read into memory; a missing resource gives null.
    val bytes = CadCoreBridge::class.java.classLoader.getResourceAsStream(relative)?.use { it.readBytes() } ?: return null
    // The target name is fixed from the resource's file name, so repeated calls find and reuse the
    // same file.
    val out = File(System.getProperty("java.io.tmpdir"), "selnotra-${File(relative).name}")
    // The length check comes first, so hashing runs only when the sizes match. Any read or hash
    // error counts as not current, which forces a rewrite.
    val current =
      out.isFile &&
        out.length() == bytes.size.toLong() &&
        runCatching { MessageDigest.isEqual(digest(out.readBytes()), digest(bytes)) }.getOrDefault(false)
    if (!current) {
      // The bytes are written to a uniquely suffixed part file and then moved into place, so the
      // target is never a half-written file. The nanoTime suffix keeps separate writers off the
      // same part file.
      val tmp = File(out.parentFile, "${out.name}.part-${System.nanoTime()}")
      tmp.writeBytes(bytes)
      tmp.setExecutable(true)
      // If the atomic replacing move fails, the part file is copied over the target and then
      // deleted.
      runCatching { Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
        .onFailure { tmp.copyTo(out, overwrite = true); tmp.delete() }
    }
    // The executable bit is set again even when the existing file was reused.
    out.setExecutable(true)
    // Null only if no file exists at the target after the write steps.
    return out.takeIf { it.isFile }
  }

  /**
   * This calls binary(), so it can also extract the resource.
   */
  fun available(): Boolean = binary() != null

  /**
   * A new MessageDigest instance is obtained on each call, so no digest state is shared between
   * calls.
   */
  private fun digest(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

  /** JVM / 画面スレッドを document 分析で blocking しないよう、呼び出し側は IO スレッドで呼ぶ。 */
  fun analyzeStep(step: File, companion: File? = null, ruleKFactor: Double = KFactorRule.STANDARD): Report? {
    // A missing executable or a missing STEP file yields the same null as a timeout or a parse
    // failure.
    val bin = binary() ?: return null
    if (!step.isFile) return null
    val cmd = mutableListOf(bin.absolutePath, step.absolutePath)
    // The companion is passed as a third positional argument, and only when it exists as a file.
    if (companion != null && companion.isFile) cmd.add(companion.absolutePath)
    // --k is added only for values strictly between 0 and 1, formatted with a dot separator
    // whatever the default locale: 0.33 becomes "0.330000". Other values add no flag.
    if (ruleKFactor > 0.0 && ruleKFactor < 1.0) cmd += listOf("--k", "%.6f".format(Locale.US, ruleKFactor))
    // stdout は一時ファイルへ書き出し、180 秒で終わらなければ強制終了する。stderr は捨てる。
    val sink = File.createTempFile("selnotra-cad-report", ".json")
    val stdout =
      try {
        val proc =
          ProcessBuilder(cmd)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .redirectOutput(sink)
            .start()
        // The exit code is not checked: if the process ends within 180 seconds, its output goes on
        // to JSON extraction whatever code it returned.
        val finished = proc.waitFor(180, TimeUnit.SECONDS)
        if (!finished) {
          proc.destroyForcibly()
          return null
        }
        // The output file is read only after the process has finished, so it is complete.
        sink.readText().trim()
      } finally {
        sink.delete()
      }
    // stdout の先頭に JSON 以外の出力がある場合は、'{' で始まる最初の行から JSON 本体とみなす。
    val jsonText = reportJsonText(stdout) ?: return null
    // Any exception from JSONObject or parse yields null instead of propagating.
    val report = runCatching { parse(JSONObject(jsonText)) }.getOrNull() ?: return null
    // The unit-conflict relabelling runs on every parsed report; it returns the report unchanged
    // unless its conditions all hold.
    return reclassifyUnsupportedContourUnitConflict(report, companion)
  }

  /**
   * STEP import: the core's report (K passed as --k) with the 3-D features, the tube profile, a
   * preview mesh from the STEP text when the report has none, the flat size of a plate and, with
   * a companion DXF beside it, its flat pattern merged in. Without the core, the mesh alone.
   */
  fun analyze(step: File, kFactor: Double = KFactorRule.STANDARD): GeometryAnalysis {
    // The companion can be null; it is used both as an extra input for the core and for the later
    // DXF merge.
    val companion = CadCompanionFiles.drawingFor(step)
    val report = analyzeStep(step, companion, kFactor)
    // ISO-8859-1 maps every byte to a character, so any readable file decodes. A read error gives
    // an empty text.
    val text = runCatching { step.readText(Charsets.ISO_8859_1) }.getOrDefault("")
    val mesh = StepMeshBuilder.build(text, TubeAnalyzer.unitScale(text))
    // Per-axis spans of the text mesh, sorted ascending, so the fallback uses largest as width,
    // middle as height and smallest as depth. Spans 120, 2, 80 sort to [2, 80, 120], giving width
    // 120, height 80 and depth 2; an empty mesh gives zeros.
    val spans = listOf(mesh.flatMap { it.x }, mesh.flatMap { it.y }, mesh.flatMap { it.z })
      .map { if (it.isEmpty()) 0.0 else it.max() - it.min() }.sorted()
    // The fallback analysis is used only when analyzeStep returned null.
    val core = report?.let { toGeometryAnalysis(step, it) }
      ?: GeometryAnalysis("STEP", spans[2], spans[1], 0, 0, 0, false,
        "CAD-Kern (cad_report) nicht verfügbar – nur Vorschau aus dem STEP-Text", depthMm = spans[0])
    // The core's oriented mesh is preferred. The STEP-text mesh is used only when that one is
    // empty, and it is not passed through orientForViewer.
    val meshed = if (core.stepMesh.isNotEmpty()) core else core.copy(stepMesh = mesh)
    val tube = TubeAnalyzer.analyze(step)?.encode().orEmpty()
    // Order matters: 3-D features are attached first, the tube spec is set next, and
    // PlateFlat.apply sees both.
    val plate = PlateFlat.apply(Cad3dFeatures.attach(step, meshed).copy(tubeSpec = tube))
    // Only a companion with a dxf extension is merged; any other companion ends the method with
    // the plate result.
    val dxf = companion?.takeIf { it.extension.equals("dxf", ignoreCase = true) } ?: return plate
    // If the DXF analysis throws, the plate result is returned without a merge.
    val drawing = runCatching { DxfAnalyzer.analyze(dxf) }.getOrNull() ?: return plate
    return FlatPatternMerge.merge(plate, drawing)
  }

  /**
   * If the trimmed output starts with '{' it is used whole. Otherwise the text starts at the first
   * line that begins with '{', found in multiline mode, so "loading\n{...}" gives "{...}". If no
   * line begins with '{', the result is null.
   */
  internal fun reportJsonText(stdout: String): String? {
    val text = stdout.trim()
    if (text.startsWith("{")) return text
    return Regex("(?m)^\\{").find(text)?.range?.first?.let { text.substring(it) }
  }

  /** DXF 側で単位が確定し外形寸法も一致する場合、UNIT_CONFLICT を ALIGNMENT_UNCERTAIN に置き換える。 */
  internal fun reclassifyUnsupportedContourUnitConflict(report: Report, companion: File?): Report {
    // Applies only to reports whose alignment is UNIT_CONFLICT and whose companion is an existing
    // DXF file.
    if (report.alignment != "UNIT_CONFLICT" || companion == null || !companion.isFile || !companion.extension.equals("dxf", ignoreCase = true)) return report
    val flat = report.raw.optJSONObject("flat") ?: return report
    val source = flat.optString("measuredSource")
    // The core's measuredSource must name the same canonical file as the companion, so a
    // measurement taken from another drawing is not used.
    if (source.isBlank() || runCatching { File(source).canonicalFile }.getOrNull() != runCatching { companion.canonicalFile }.getOrNull()) return report
    // A missing residual defaults to infinity and stops the relabelling; the residual must be at
    // most 0.05 mm.
    if (flat.optDouble("measuredResidualMm", Double.POSITIVE_INFINITY) > 0.05) return report
    // The DXF is analysed again here, independently of the analysis in analyze().
    val analysis = runCatching { DxfAnalyzer.analyze(companion) }.getOrNull() ?: return report
    if (analysis.dxfUnitStatus != "CONFIRMED_FROM_DXF") return report
    // Long is compared with long and short with short, so a rotated drawing still matches. Flat
    // 300 × 120 against a DXF of 120 wide and 300.04 high gives differences of 0.04 and 0, both
    // within 0.05.
    val dxfLong = max(analysis.widthMm, analysis.heightMm)
    val dxfShort = min(analysis.widthMm, analysis.heightMm)
    val extentToleranceMm = 0.05
    if (report.flatLong <= 0.0 || report.flatShort <= 0.0 || abs(report.flatLong - dxfLong) > extentToleranceMm || abs(report.flatShort - dxfShort) > extentToleranceMm) return report
    // Using distinct keeps a single ALIGNMENT_UNCERTAIN if the warnings already held one.
    val warnings = (report.warnings.filterNot { it == "UNIT_CONFLICT" } + "ALIGNMENT_UNCERTAIN").distinct()
    // Only warnings and alignment change; raw still holds the original JSON, including its
    // crossFormat alignment.
    return report.copy(warnings = warnings, alignment = "ALIGNMENT_UNCERTAIN")
  }

    /**
     * All reads use opt* accessors, so a missing key gives "" for strings, NaN for numbers and
     * false for booleans unless a default is given. Array entries of the wrong type are skipped.
     */
    fun parse(json: JSONObject): Report {
        // A missing flat or bodyExtent object is replaced by an empty one, so every value read
        // from it takes its default, NaN for the extents.
        val flat = json.optJSONObject("flat") ?: JSONObject()
        val body = json.optJSONObject("bodyExtent") ?: JSONObject()
        val materials = json.optJSONArray("materials").orEmpty().mapNotNull { (it as? JSONObject)?.let { material -> MaterialNote(material.optString("value"), material.optString("kind"), material.optString("provenance")) } }
        // Non-object entries in bends are skipped, so the bend list can be shorter than the JSON
        // array.
        val bends = json.optJSONArray("bends").orEmpty().mapNotNull { item ->
            (item as? JSONObject)?.let { bend ->
                val intervals = bend.optJSONArray("intervals")
                    .orEmpty()
                    .mapNotNull { interval -> (interval as? JSONObject)?.let { IntervalReport(it.optDouble("start"), it.optDouble("end"), it.optDouble("length"), it.optDouble("confidence")) } }
                val warnings = bend.optJSONArray("warnings").orEmpty().map { it.toString() }
                // The id treats both an absent key and JSON null as -1, while flangeA, flangeB and
                // directionSign check only that the key exists. lengthSource defaults to UNKNOWN,
                // and axis and origin keep only numeric entries.
                BendReport(
                    id = if (bend.has("id") && !bend.isNull("id")) bend.optInt("id") else -1,
                    type = bend.optString("type"), length = bend.optDouble("length"),
                    lengthSource = bend.optString("lengthSource", "UNKNOWN"),
                    lengthConfidence = bend.optDouble("lengthConfidence"),
                    flangeExtent = bend.optDouble("flangeExtent"),
                    innerRadius = bend.optDouble("innerRadius"), outerRadius = bend.optDouble("outerRadius"),
                    includedInsideAngle = bend.optDouble("includedInsideAngle"),
                    bendRotationAngle = bend.optDouble("bendRotationAngle"),
                    axis = bend.optJSONArray("axis").orEmpty().mapNotNull { (it as? Number)?.toDouble() },
                    origin = bend.optJSONArray("origin").orEmpty().mapNotNull { (it as? Number)?.toDouble() },
                    intervals = intervals, warnings = warnings,
                    evidence = bend.optString("evidence"),
                    flangeA = if (bend.has("flangeA")) bend.optInt("flangeA") else -1,
                    flangeB = if (bend.has("flangeB")) bend.optInt("flangeB") else -1,
                    bendAllowance = bend.optDouble("bendAllowance"),
                    bendDeduction = bend.optDouble("bendDeduction"),
                    kFactor = bend.optDouble("kFactor"),
                    directionSign = if (bend.has("directionSign")) bend.optInt("directionSign") else null,
                    sourceRawBendIds = bend.optJSONArray("sourceRawBendIds").orEmpty().map { it.toString() },
                    deduplicationReason = bend.optString("deduplicationReason"),
                )
            }
        }
        // Holes and slots come from the flat object, not from the top level.
        val holes = flat.optJSONArray("holes").orEmpty().mapNotNull { (it as? JSONObject)?.let { hole -> HoleReport(hole.optDouble("diameter"), hole.optDouble("x"), hole.optDouble("y")) } }
        val slots = flat.optJSONArray("slots").orEmpty().mapNotNull { (it as? JSONObject)?.let { slot -> SlotReport(slot.optDouble("width"), slot.optDouble("length"), slot.optDouble("x"), slot.optDouble("y")) } }
        val terms = flat.optJSONArray("lengthTerms").orEmpty().mapNotNull { (it as? JSONObject)?.let { term -> LengthTerm(term.optString("name"), term.optDouble("millimeters"), term.optString("note")) } }
        // Conflict objects become "kind: detail"; any other entry is kept as its string form.
        val conflicts = flat.optJSONArray("conflicts").orEmpty().map { item -> (item as? JSONObject)?.let { "${it.optString("kind")}: ${it.optString("detail")}" } ?: item.toString() }

        // Warnings are gathered in a fixed order: import notes first, then each bend's warnings in
        // bend order.
        val aggregateWarnings = buildList {
            json.optJSONArray("importNotes").orEmpty().forEach { add(it.toString()) }
            bends.forEach { bend -> addAll(bend.warnings) }
        }.toMutableList()

        // Cross-format warnings are appended as they are; cross-format conflicts are appended as
        // "CONFLICT field: detail".
        val crossFormat = json.optJSONObject("crossFormat")
        crossFormat?.optJSONArray("warnings").orEmpty().forEach { aggregateWarnings.add(it.toString()) }
        crossFormat?.optJSONArray("conflicts").orEmpty().forEach { conflict ->
            (conflict as? JSONObject)?.let { aggregateWarnings.add("CONFLICT ${it.optString("field")}: ${it.optString("detail")}") }
        }

        // A material conflict is set either by the explicit status or by any gathered warning
        // containing the token, including one raised by a bend.
        val hasMaterialConflict =
            crossFormat?.optString("materialStatus") == "MATERIAL_CONFLICT" ||
                aggregateWarnings.any { it.contains("MATERIAL_CONFLICT") }

        // importStatus defaults to IMPORT_FAILED and flatStatus to INVALID_GEOMETRY. Non-positive
        // or non-finite blank area and cut length become 0, and only positive flange lengths are
        // kept. alignment is null when crossFormat is missing, and warnings are made distinct in
        // first-seen order.
        return Report(
            ok = json.optBoolean("ok"), error = json.optString("error"),
            importStatus = json.optString("importStatus", "IMPORT_FAILED"), representation = json.optString("representation"),
            thickness = json.optDouble("thickness"), thicknessConfidence = json.optDouble("thicknessConfidence"),
            topology = json.optString("topology"),
            bodyX = body.optDouble("x"), bodyY = body.optDouble("y"), bodyZ = body.optDouble("z"),
            flatLong = flat.optDouble("longExtent"), flatShort = flat.optDouble("shortExtent"),
            blankAreaMm2 = flat.optDouble("blankArea", 0.0).takeIf { it.isFinite() && it > 0.0 } ?: 0.0,
            blankCutLengthMm = flat.optDouble("blankCutLength", 0.0).takeIf { it.isFinite() && it > 0.0 } ?: 0.0,
            flangeLengths = flat.optJSONArray("flangeLengths").orEmpty().mapNotNull { (it as? Number)?.toDouble()?.takeIf { n -> n > 0.0 } },
            // Each triangle is nine values x0,y0,z0,x1,y1,z1,x2,y2,z2, split into per-axis lists.
            previewMesh = json.optJSONArray("previewMesh").orEmpty().mapNotNull { (it as? JSONArray)?.let { tri -> if (tri.length() < 9) null else GeometryMeshFace(listOf(tri.optDouble(0), tri.optDouble(3), tri.optDouble(6)), listOf(tri.optDouble(1), tri.optDouble(4), tri.optDouble(7)), listOf(tri.optDouble(2), tri.optDouble(5), tri.optDouble(8))) } }, flatStatus = flat.optString("status", "INVALID_GEOMETRY"),
            kFactor = flat.optDouble("kFactor"), kSource = flat.optString("kSource"),
            geometryConfidence = flat.optString("geometryConfidence"), parameterConfidence = flat.optString("parameterConfidence"),
            flatConfidence = flat.optString("flatConfidence"),
            cutouts = flat.optJSONArray("cutouts")?.length() ?: 0, materials = materials, bends = bends, holes = holes, slots = slots,
            cutoutReports = flat.optJSONArray("cutouts").orEmpty().mapNotNull { item -> (item as? JSONObject)?.let { cutout -> val width = cutout.optDouble("width", 0.0); val length = cutout.optDouble("length", 0.0); if (width <= 0.0 || length <= 0.0) null else SlotReport(width, length, cutout.optDouble("x"), cutout.optDouble("y")) } },
            lengthTerms = terms, conflicts = conflicts, warnings = aggregateWarnings.distinct(),
            alignment = crossFormat?.optString("alignment"),
            materialConflict = hasMaterialConflict,
            raw = json,
        )
    }


    /**
     * Converts a parsed CAD core report into a [GeometryAnalysis]. Unknown values stay zero or UNKNOWN.
     */
    fun toGeometryAnalysis(step: File, report: Report): GeometryAnalysis {
        // The folded body extents are used to test whether the reported thickness is plausible.
        val ds = listOf(report.bodyX, report.bodyY, report.bodyZ)
        // Non-positive and NaN extents are filtered out, because NaN > 0.0 is false.
        val thinnest = ds.filter { it > 0.0 }.minOrNull()
        // A thickness larger than the thinnest body extent is discarded and the report is analysed again.
        if (thinnest != null && report.thickness > thinnest + 0.05) {
            // The second pass sets thickness to 0, so it cannot recurse again. Example: thickness
            // 3 with a body of 120 × 80 × 1.5 gives 3 > 1.55, so the thickness is dropped and a
            // warning is added.
            return toGeometryAnalysis(
                step,
                report.copy(
                    thickness = 0.0,
                    thicknessConfidence = 0.0,
                    warnings = report.warnings + ("Dicke ${fmt(report.thickness)} mm größer als der Körper " +
                            "(${fmt(thinnest)} mm) – verworfen"),
                ),
            )
        }
        // The contact length and its source come from the first bend only.
        val bendContact = report.bends.firstOrNull()?.length ?: 0.0
        val primarySource = report.bends.firstOrNull()?.lengthSource ?: "UNKNOWN"
        // Distinct positive inner radii in bend order; NaN radii are excluded.
        val radii = report.bends.mapNotNull { it.innerRadius.takeIf { r -> r > 0.0 } }.distinct()
        // Takes the included inside angle if it lies in 1 to 179.9, otherwise 180 minus the
        // rotation angle if that lies in the range: rotation 30 gives 150. Bends with neither are
        // dropped, so positions need not match the bends.
        val angles = report.bends.mapNotNull { b ->
            b.includedInsideAngle.takeIf { it.isFinite() && it in 1.0..179.9 }
                ?: b.bendRotationAngle.takeIf { it.isFinite() && it in 1.0..179.9 }
                    ?.let { 180.0 - it }
        }
        // A material conflict is surfaced explicitly; the value is deliberately not chosen.
        val material = if (report.materialConflict) "" else
            report.materials.asSequence().map { materialName(it) }.firstOrNull { it.isNotBlank() }.orEmpty()
        // Holes are grouped by diameter formatted to three decimals in the default locale, so 5.0
        // and 5.0001 share the group "5.000".
        val holes = report.holes.groupBy { String.format("%.3f", it.diameter) }
            .entries.joinToString("|") { holeGroupLabel(it) }
        val slots = report.slots.joinToString("|") { slotLabel(it) }
        val cutouts = report.cutoutReports.joinToString("|") { cutoutLabel(it) }
        // Requires the DXF calibration flag and a K between 0.05 and 0.95; a NaN K fails the range
        // test.
        val kCalibrated = report.raw.optJSONObject("flat")
            ?.optBoolean("kCalibratedFromDxf") == true && report.kFactor in 0.05..0.95
        // Evidence order: import, thickness, body extent, flat extent, one entry per bend,
        // material, optional K-factor, conflicts, alignment.
        val evidence = buildList {
            // Import is DETECTED only for IMPORT_OK or IMPORT_HEALED.
            add(GeometryEvidence(
                "import",
                "STEP-Import",
                report.importStatus,
                "SelnoTraCADCore · ${report.representation}",
                confidenceOf(report.geometryConfidence),
                if (report.importStatus == "IMPORT_OK" || report.importStatus == "IMPORT_HEALED")
                    EvidenceState.DETECTED else EvidenceState.UNKNOWN,
            ))
            add(GeometryEvidence(
                "thickness",
                "Blechdicke",
                if (report.thickness > 0.0) "${fmt(report.thickness)} mm" else "UNKNOWN",
                "SelnoTraCADCore B-Rep",
                percentOf(report.thicknessConfidence),
                if (report.thickness > 0.0) EvidenceState.DETECTED else EvidenceState.UNKNOWN,
            ))
            // Body extent is always DETECTED at 95 whatever the values; a NaN extent is printed as
            // UNKNOWN by fmt.
            add(GeometryEvidence(
                "body_extent",
                "BODY_EXTENT",
                "${fmt(report.bodyX)} × ${fmt(report.bodyY)} × ${fmt(report.bodyZ)} mm",
                "Solid bounding box — not bend length",
                95,
                EvidenceState.DETECTED,
            ))
            val flatValue = if (report.flatLong > 0.0)
                "${fmt(report.flatLong)} × ${fmt(report.flatShort)} mm" else "UNKNOWN"
            val flatProvenance = "Placed contour span — not bend length · status ${report.flatStatus}"
            val flatConfidence = confidenceOf(report.flatConfidence)
            // The listed statuses map directly. Any other status, including an empty one, is
            // DETECTED unless the alignment is UNIT_CONFLICT.
            val flatState = when (report.flatStatus) {
                "ESTIMATED" -> EvidenceState.ESTIMATED
                "GEOMETRIC_CONFLICT" -> EvidenceState.CONFLICT
                "UNSUPPORTED_TOPOLOGY" -> EvidenceState.UNKNOWN
                "INVALID_GEOMETRY" -> EvidenceState.UNKNOWN
                "CLOSED_SHEET_STRUCTURE" -> EvidenceState.UNKNOWN
                else -> if (report.alignment == "UNIT_CONFLICT") EvidenceState.UNKNOWN
                else EvidenceState.DETECTED
            }
            add(GeometryEvidence("flat_extent", "FLAT_PATTERN_EXTENT", flatValue, flatProvenance,
                flatConfidence, flatState))

            // A bend is UNKNOWN when its source is UNKNOWN or its length is not positive, CONFLICT
            // when the source contains CONFLICT, and DETECTED otherwise.
            report.bends.forEachIndexed { index, bend ->
                val state = if (bend.lengthSource == "UNKNOWN" || bend.length <= 0.0)
                    EvidenceState.UNKNOWN else if (bend.lengthSource.contains("CONFLICT"))
                    EvidenceState.CONFLICT else EvidenceState.DETECTED
                val intervalSummary = if (bend.intervals.isEmpty()) "keine Intervalle"
                else bend.intervals.joinToString("; ") { intervalLabel(it) }
                add(GeometryEvidence(
                    "bend_contact_$index",
                    "BEND_CONTACT_LENGTH #${bend.id}",
                    if (state == EvidenceState.UNKNOWN) "UNKNOWN"
                    else "${fmt(bend.length)} mm · ${bend.type} · ${bend.lengthSource}",
                    "CAD-12 provenance · intervals: $intervalSummary · FLANGE_EXTENT " +
                            "${fmt(bend.flangeExtent)} mm (getrennt)",
                    percentOf(bend.lengthConfidence),
                    state,
                ))
            }

            // A conflict takes precedence over any name. Without one, the name comes from the
            // first note that resolves to a known name, while the provenance always comes from the
            // first note.
            if (report.materialConflict) {
                add(GeometryEvidence("material", "Werkstoff", "CONFLICT",
                    "MATERIAL_CONFLICT — Werte nicht gleichgesetzt", 0, EvidenceState.CONFLICT))
            } else if (material.isNotBlank()) {
                val source = report.materials.firstOrNull()?.provenance ?: "STEP"
                add(GeometryEvidence("material", "Werkstoff", material, source, 70,
                    EvidenceState.DETECTED))
            } else {
                add(GeometryEvidence("material", "Werkstoff", "UNKNOWN",
                    "Kein Werkstoff aus STEP abgeleitet", 0, EvidenceState.UNKNOWN))
            }
            // Only one K-factor entry is added. MACHINE_RULE without bends, or any other source,
            // adds no entry.
            if (kCalibrated)
                add(GeometryEvidence("k_factor", "K-Faktor", fmt(report.kFactor),
                    "Gemessen aus der Abwicklung der Begleit-DXF", 90, EvidenceState.DETECTED))
            else if (report.kSource == "MACHINE_RULE" && report.bends.isNotEmpty())
                add(GeometryEvidence("k_factor", "K-Faktor", fmt(report.kFactor),
                    "Betriebsregel; nicht aus der Datei gemessen. Die Abwicklung ist damit gerechnet.",
                    60, EvidenceState.CALCULATED))
            // An estimated K-factor is not shown as a value.
            else if (report.kSource == "DEFAULT_ESTIMATE" || report.kSource == "GEOMETRY")
                add(GeometryEvidence("k_factor", "K-Faktor", "nicht gemessen",
                    "Keine passende Abwicklung. Ein Schätzwert wird nicht eingesetzt.",
                    0, EvidenceState.UNKNOWN))
            report.conflicts.forEachIndexed { index, detail ->
                add(GeometryEvidence("conflict_$index", "Konflikt", detail, "FlatPattern", 0,
                    EvidenceState.CONFLICT))
            }
            // A null alignment adds no entry; an empty or unlisted value gives UNKNOWN at 40.
            report.alignment?.let { alignment ->
                val state = when (alignment) {
                    "ALIGNED" -> EvidenceState.DETECTED
                    "ALIGNMENT_AMBIGUOUS" -> EvidenceState.UNKNOWN
                    "UNIT_CONFLICT" -> EvidenceState.CONFLICT
                    "MATERIAL_CONFLICT" -> EvidenceState.CONFLICT
                    else -> EvidenceState.UNKNOWN
                }
                add(GeometryEvidence("alignment", "CrossFormat-Ausrichtung", alignment,
                    "CAD-5 Alignment", if (alignment == "ALIGNED") 90 else 40, state))
            }
        }

        // Raw bends were merged into fewer logical bends without any recorded raw bend ids.
        val mergedWithoutPairEvidence =
            (report.raw.optInt("rawBends")) > report.bends.size &&
                    report.bends.all { it.sourceRawBendIds.isEmpty() }

        // Bends are numbered from 1 in report order, normalised, given core evidence, and then
        // assigned identities as a whole list. Note that kSource here checks only the calibration
        // flag, without the 0.05 to 0.95 range that kCalibrated uses.
        val detectedBends = report.bends.mapIndexed { index, bend ->
            val confidence = percentOf(bend.lengthConfidence)
            BendRecords.normalize(DetectedBend(
                index + 1,
                bend.innerRadius,
                bend.bendRotationAngle,
                confidence,
                bend.type,
                bend.length,
                bend.lengthSource,
                bend.flangeExtent,
                bend.intervals.size,
                bend.outerRadius,
                includedInsideAngleDeg = bend.includedInsideAngle,
                bendRotationAngleDeg = bend.bendRotationAngle,
                evidence = bend.evidence,
            )).let { base ->
                BendEvidence.attach(
                    bend = base,
                    coreId = bend.id,
                    axis = bend.axis,
                    origin = bend.origin,
                    flangeA = bend.flangeA,
                    flangeB = bend.flangeB,
                    sourceRawBendIds = bend.sourceRawBendIds,
                    dedupReason = bend.deduplicationReason,
                    allowance = bend.bendAllowance,
                    deduction = bend.bendDeduction,
                    kFactor = bend.kFactor,
                    kSource = if (report.raw.optJSONObject("flat")
                            ?.optBoolean("kCalibratedFromDxf") == true) "MEASURED" else report.kSource,
                    directionSign = bend.directionSign,
                    thickness = report.thickness,
                    collapsedWithoutPairs = mergedWithoutPairEvidence,
                )
            }
        }.let(BendGeometry::assignIdentities)

        // Each question is added at most once, whatever the number of bends that trigger it.
        val questions = buildList {
            // This includes a thickness set to 0 by the body-extent check above.
            if (report.thickness <= 0.0)
                add(ClarificationQuestion("thickness", "Welche Blechdicke gilt?",
                    "Dicke aus dem Core unbekannt (UNKNOWN)."))
            if (report.materialConflict)
                add(ClarificationQuestion("material", "Welcher Werkstoff ist verbindlich?",
                    "MATERIAL_CONFLICT zwischen Quellen."))
            if (report.bends.any { it.lengthSource == "UNKNOWN" })
                add(ClarificationQuestion("bendLength", "Wie lang ist die Biegelinie?",
                    "Biegelänge topologisch unklar (UNKNOWN), nicht aus BODY_EXTENT übernommen."))
            if (noOneContour(report))
                add(ClarificationQuestion(
                    "flatPattern",
                    "Wie soll das Teil abgewickelt werden?",
                    "Die Abwicklung ergibt keine zusammenhängende Kontur. Dafür gibt es keine Zuschnittmaße.",
                ))
        }

        // A hypothesis needs bends and a positive thickness; it uses the first distinct radius and
        // the first usable angle, or 0 when there is none.
        val hyp = if (report.bends.isNotEmpty() && report.thickness > 0) listOf(
            GeometryHypothesis(
                "CAD-CORE",
                "SelnoTraCADCore (${report.topology})",
                report.thickness,
                radii.firstOrNull() ?: 0.0,
                angles.firstOrNull() ?: 0.0,
                report.bends.size,
                confidenceOf(report.geometryConfidence),
                "OCCT B-Rep · ${report.importStatus} · BendLength $primarySource",
            ),
        ) else emptyList()

        // Hole diameters become circle radii: a diameter of 8 gives radius 4.
        val circles = report.holes.map {
            GeometryCircle(it.x, it.y, it.diameter / 2.0, "HOLE")
        }
        // The flat object can be null; it is passed to the exporter as it is.
        val flat = report.raw.optJSONObject("flat")
        val blockSummary = FlatPatternDxfExporter.coreFlatBlankBlock(report.raw)
        // These two statuses suppress every flat extent, area and status value below.
        val flatUnusable = report.flatStatus == "UNSUPPORTED_TOPOLOGY" || report.flatStatus == "INVALID_GEOMETRY"
        // Segments are withheld when the flat has bends but not one contour.
        val coreFlat = if (noOneContour(report)) emptyList()
        else FlatPatternDxfExporter.segmentsFromCoreFlat(flat)
        // Detected bends are paired with the bend lines read from the core's flat pattern.
        val coreBendLines = BendGeometry.coupleFlat(
            detectedBends,
            FlatPatternDxfExporter.flatBendLinesFromCore(flat),
        )
        val dims = listOf(report.bodyX, report.bodyY, report.bodyZ).sorted()
        // Cases are checked in order, so CLOSED_SHEET_STRUCTURE gives 55 even for an ok report. An
        // ok report with bends scores at least 60: MEDIUM gives 72, LOW gives 60. An ok report
        // without bends gives 50, anything else 20.
        val conf = when {
            report.flatStatus == "CLOSED_SHEET_STRUCTURE" -> 55
            report.ok && report.bends.isNotEmpty() -> maxOf(60, confidenceOf(report.geometryConfidence))
            report.ok -> 50
            else -> 20
        }
        val message = buildString {
            append("SelnoTraCADCore · ${report.importStatus}")
            append(" · ${report.bends.size} Biegung(en)")
            append(" · Kontakt ${fmt(bendContact)} mm ($primarySource)")
            append(" · Flat ${fmt(report.flatLong)}×${fmt(report.flatShort)} mm (${report.flatStatus})")
            append(" · BODY_EXTENT ${fmt(report.bodyZ)} mm Z getrennt")
            if (report.warnings.isNotEmpty()) append(" · ${report.warnings.size} Hinweis(e)")
            // Corner seams are read from raw, because Report does not copy them.
            if ((report.raw.optJSONArray("cornerSeams")?.length() ?: 0) > 0)
                append(" · ${report.raw.optJSONArray("cornerSeams").length()} Eckstoß/Eckstöße")
            if (noOneContour(report)) append(" · Abwicklung: keine zusammenhängende Kontur")
            if (blockSummary.isNotBlank()) append(" · $blockSummary")
        }
        val blankLengthMm = report.blankCutLengthMm
        val blankAreaMm2 = report.blankAreaMm2
        // A flat counts as measured only when neither the flat nor the K-factor is an estimate or
        // a machine rule and there is no unit conflict.
        val visualUsableFlat = report.flatStatus != "ESTIMATED" &&
                report.kSource != "DEFAULT_ESTIMATE" &&
                report.kSource != "MACHINE_RULE" && report.alignment != "UNIT_CONFLICT"
        // The label is empty both for an unusable flat and for a measured one; ESTIMATED marks a
        // usable flat that is not measured.
        val unfoldedLabel = when {
            flatUnusable -> ""
            visualUsableFlat -> ""
            else -> "ESTIMATED"
        }
        // Measured dimensions need a usable flat that also counts as measured; otherwise they are
        // 0.
        val unfoldedLengthMm = if (!flatUnusable && visualUsableFlat) report.flatLong else 0.0
        val unfoldedWidthMm = if (!flatUnusable && visualUsableFlat) report.flatShort else 0.0
        // Envelope dimensions need only a usable flat with positive extents. Status ESTIMATED with
        // 300 × 120 gives measured 0 × 0, envelope 300 × 120 and the label ESTIMATED.
        val blankEnvelopeLengthMm = if (!flatUnusable && report.flatLong > 0 && report.flatShort > 0)
            report.flatLong else 0.0
        val blankEnvelopeWidthMm = if (!flatUnusable && report.flatLong > 0 && report.flatShort > 0)
            report.flatShort else 0.0
        // The status is passed on only when the envelope dimensions are set as well.
        val flatStatus = if (!flatUnusable && report.flatLong > 0 && report.flatShort > 0) report.flatStatus
        else ""
        // The contour area is kept only if it fits inside the flat extent.
        val developedAreaMm2 = if (!flatUnusable && blockSummary.isBlank() &&
            report.flatLong > 0 && report.flatShort > 0)
            // Allows 0.1 % over the extent rectangle: for 300 × 120 = 36000, areas up to 36036 are
            // kept.
            FlatPatternDxfExporter.contourAreaFromCoreFlat(flat).takeIf {
                it > 0 && it <= report.flatLong * report.flatShort * 1.001
            } ?: 0.0 else 0.0
        // Width, height and depth are the sorted body extents, largest first. supported also holds
        // for any import status starting with IMPORT_ other than IMPORT_FAILED.
        return GeometryAnalysis(
            format = "STEP",
            widthMm = dims.getOrElse(2) { 0.0 },
            heightMm = dims.getOrElse(1) { 0.0 },
            depthMm = dims.getOrElse(0) { 0.0 },
            surfaceCount = report.raw.optInt("logicalFlanges"),
            holes = report.holes.size,
            bendLines = report.bends.size,
            supported = report.ok || report.bends.isNotEmpty() ||
                    (report.importStatus.startsWith("IMPORT_") && report.importStatus != "IMPORT_FAILED"),
            message = message,
            cadEngine = "cadcore",
            // Binding: the core imported the B-Rep itself (ProductGates and the reconciler read it so).
            bindingSolid = report.ok && (report.importStatus == "IMPORT_OK" || report.importStatus == "IMPORT_HEALED"),
            cutLengthMm = blankLengthMm,
            areaMm2 = blankAreaMm2,
            segments = coreFlat,
            circles = circles,
            closedContours = 0,
            flangeCandidates = report.raw.optInt("logicalFlanges"),
            bendRadiiMm = radii,
            thicknessCandidateMm = report.thickness,
            bendAnglesDeg = angles,
            confidencePercent = conf,
            detectedBends = detectedBends,
            evidence = evidence,
            clarificationQuestions = questions,
            hypotheses = hyp,
            inferredFlangeLengthsMm = report.flangeLengths,
            inferredHoleSpecifications = holes,
            contourIssue = "",
            inferredBendLengthMm =
                if (primarySource == "UNKNOWN") 0.0 else bendContact,
            inferredMaterial = material,
            inferredDimensionBasis = "BODY_EXTENT≠BEND_CONTACT≠FLAT_PATTERN_EXTENT",
            stepMesh = orientForViewer(report),
            stepFoldLines = foldLinesForViewer(report),
            viewerAxes = viewerAxes(report) ?: emptyList(),
            measuredFlatLengthMm = unfoldedLengthMm,
            measuredFlatWidthMm = unfoldedWidthMm,
            flatExtentSource = unfoldedLabel,
            estimatedFlatLengthMm = blankEnvelopeLengthMm,
            estimatedFlatWidthMm = blankEnvelopeWidthMm,
            estimatedFlatSource = flatStatus,
            estimatedFlatAreaMm2 = developedAreaMm2,
            kFactorSource =
                when {
                    // Maps the core's K source to the analysis source. MACHINE_RULE is
                    // STANDARD_RT1 when K equals KFactorRule.STANDARD within 1e-9, otherwise
                    // USER_CONFIRMED; any other non-blank source passes through unchanged.
                    kCalibrated -> "MEASURED"
                    report.kSource == "DEFAULT_ESTIMATE" -> "DEFAULT_ESTIMATE"
                    report.kSource == "MACHINE_RULE" ->
                        if (abs(report.kFactor - KFactorRule.STANDARD) < 1e-9)
                            "STANDARD_RT1" else "USER_CONFIRMED"
                    report.kSource == "GEOMETRY" -> "GEOMETRY_DERIVED_ESTIMATE"
                    report.kSource.isNotBlank() -> report.kSource
                    else -> ""
                },
            measuredKFactor = if (report.raw.optJSONObject("flat")
                    ?.optBoolean("kCalibratedFromDxf") == true) report.kFactor else Double.NaN,
            coreKFactor =
                if (report.bends.isNotEmpty() && report.kFactor.isFinite()) report.kFactor
                else Double.NaN,
            foldedBoundingXmm = report.bodyX,
            foldedBoundingYmm = report.bodyY,
            foldedBoundingZmm = report.bodyZ,
            inferredSlotSpecifications = slots,
            inferredCutoutSpecifications = cutouts,
            geometricBendCount = report.bends.size,
            // Features read from this STEP carry its SHA-256 as their verified source.
            modelFeatures = runCatching { QaShopApi.sha256(step.readBytes()) }.getOrDefault("")
                .let { sha -> modelFeatures(report.raw).map { it.copy(sourceFingerprint = sha) } },
            flatBendLines = coreBendLines,
            flatExportBlock = blockSummary,
            flatPatternSegments = coreFlat,
        )
    }



    // Turns a 0..1 fraction into a percentage clamped to 0..100; non-finite values give 0.
    private fun percentOf(value: Double): Int =
        if (value.isFinite()) (value * 100).roundToInt().coerceIn(0, 100) else 0

    /**
     * Matching ignores case; any other name, including an empty one, gives 30.
     */
    private fun confidenceOf(name: String): Int = when (name.uppercase(Locale.ROOT)) {
        "ESTIMATED" -> 40
        "MEDIUM" -> 72
        "LOW" -> 45
        "HIGH" -> 92
        else -> 30
    }

    // True when the part has bends and the flat pattern reports a contour status other than a single closed contour.
    private fun noOneContour(report: Report): Boolean {
        // A missing flat object or contourStatus key gives an empty status, which counts as one
        // contour.
        val status = report.raw.optJSONObject("flat")?.optString("contourStatus") ?: ""
        // Without bends this is always false, whatever the contour status.
        return report.bends.isNotEmpty() && status.isNotBlank() && status != "ONE_CONTOUR"
    }

    // Whole numbers without decimals, others with at most three decimals and trailing zeros removed.
    private fun fmt(v: Double): String = when {
        // NaN and infinities print as UNKNOWN.
        !v.isFinite() -> "UNKNOWN"
        // Values within 1e-6 of a whole number print as that integer, so 1.0000004 prints as "1";
        // 2.5 becomes "2.500" and then "2.5". The comma in the trim covers locales that use a
        // decimal comma.
        abs(v - v.roundToInt()) < 1e-06 -> v.roundToInt().toString()
        else -> "%.3f".format(v).trimEnd('0').trimEnd('.', ',')
    }

    /**
     * A missing modelFeatures array gives an empty list; entries that are not objects are skipped.
     */
    private fun modelFeatures(raw: JSONObject): List<ModelFeature> {
        val array = raw.optJSONArray("modelFeatures") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let { item ->
                val kind = item.optString("kind")
                val diameter = item.optDouble("diameter")
                val length = item.optDouble("length")
                val ox = item.optDouble("ox")
                val oy = item.optDouble("oy")
                val oz = item.optDouble("oz")
                val needsExtent = kind == "SLOT" || kind == "CUTOUT" || kind == "NOTCH"
                // A squared length above 0.25 means the orientation vector is longer than 0.5; NaN
                // components make this false.
                val oriented = ox * ox + oy * oy + oz * oz > 0.25
                // Slots, cutouts and notches are only confirmed with a valid length and orientation.
                val confirmed = item.optDouble("confidence") >= 0.5 &&
                    diameter.isFinite() && diameter > 0.0 &&
                    (!needsExtent || length.isFinite() && length > 0.0 && oriented)
                // A blank id becomes the kind plus the array position, such as "HOLE3"; blank
                // frame, host face and host flange get defaults.
                ModelFeature(
                    item.optString("id").ifBlank { kind + index },
                    kind,
                    item.optString("frame").ifBlank { "MODEL" },
                    item.optDouble("x"),
                    item.optDouble("y"),
                    item.optDouble("z"),
                    diameter,
                    length,
                    ox,
                    oy,
                    oz,
                    item.optString("hostFace").ifBlank { "UNKNOWN" },
                    item.optString("hostFlange").ifBlank { "UNKNOWN" },
                    confirmed
                )
            }
        }
    }

    /**
     * Entries are returned as stored, so a JSON null appears as JSONObject.NULL, which the type
     * checks in parse then skip.
     */
    private fun JSONArray?.orEmpty(): List<Any> {
        if (this == null) return emptyList()
        return (0 until length()).map { get(it) }
    }

    /**
     * Same axis lookup as the local helper inside orientForViewer: 0 is x, 1 is y, anything else
     * is z.
     */
    private fun pick(face: GeometryMeshFace, index: Int): List<Double> = when (index) {
        0 -> face.x
        1 -> face.y
        else -> face.z
    }

    /**
     * The library lookup decides the name; toGeometryAnalysis skips blank results.
     */
    private fun materialName(note: MaterialNote): String = MaterialLibrary.knownName(note.value)

    /**
     * Three holes in group "5.000" give "3×Ø5.000".
     */
    private fun holeGroupLabel(entry: Map.Entry<String, List<*>>): CharSequence {
        val (d, list) = entry
        return "${list.size}\u00d7\u00d8$d"
    }

    /**
     * Width and length use two decimals in the default locale.
     */
    private fun slotLabel(slot: SlotReport): CharSequence =
        "Langloch ${"%.2f".format(slot.width)}\u00d7${"%.2f".format(slot.length)}"

    private fun cutoutLabel(slot: SlotReport): CharSequence =
        "Ausschnitt ${"%.2f".format(slot.width)}\u00d7${"%.2f".format(slot.length)}"

    /**
     * Example: start 0, end 120, length 120 gives "0…120 (120 mm)".
     */
    private fun intervalLabel(interval: IntervalReport): CharSequence =
        "${fmt(interval.start)}\u2026${fmt(interval.end)} (${fmt(interval.length)} mm)"


    /**
     * One bend from the core report, filled by parse. Numeric fields missing from the JSON are
     * NaN.
     */
    data class BendReport(
        val id: Int,
        val type: String,
        val length: Double,
        val lengthSource: String,
        val lengthConfidence: Double,
        val flangeExtent: Double,
        val innerRadius: Double,
        val outerRadius: Double,
        val includedInsideAngle: Double,
        val bendRotationAngle: Double,
        val axis: List<Double>,
        val origin: List<Double>,
        val intervals: List<IntervalReport>,
        val warnings: List<String>,
        val evidence: String = "",
        /** Ids of the two flanges on either side of this bend; -1 when not reported. */
        val flangeA: Int = -1,
        val flangeB: Int = -1,
        /** Fab chart values for this bend; NaN when not reported. */
        val bendAllowance: Double = Double.NaN,
        val bendDeduction: Double = Double.NaN,
        val kFactor: Double = Double.NaN,
        /** Turn direction sign; null when not reported. */
        val directionSign: Int? = null,
        /** Ids of the raw bends merged into this one; empty when not reported. */
        val sourceRawBendIds: List<String> = emptyList(),
        /** Why raw bends were merged into this one; "" when nothing was merged. */
        val deduplicationReason: String = ""
    )

    /**
     * Hole position in the flat pattern's coordinates, as read from flat.holes.
     */
    data class HoleReport(
        val diameter: Double,
        val x: Double,
        val y: Double
    )


    /**
     * One span along a bend line; every value is NaN when missing from the JSON.
     */
    data class IntervalReport(
        val start: Double,
        val end: Double,
        val length: Double,
        val confidence: Double
    )

    /**
     * A named length term from flat.lengthTerms, in millimetres.
     */
    data class LengthTerm(
        val name: String,
        val millimeters: Double,
        val note: String
    )

    /**
     * One material hint; only value is resolved to a name, and provenance is shown as the evidence
     * source.
     */
    data class MaterialNote(
        val value: String,
        val kind: String,
        val provenance: String
    )

    /**
     * Parsed core report. raw keeps the whole JSON for keys read later, such as rawBends,
     * logicalFlanges, cornerSeams, modelFeatures and the flat flags; copy() keeps the same raw
     * object.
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


    /**
     * Used for both slots and cutouts; parse keeps cutouts only when width and length are
     * positive.
     */
    data class SlotReport(
        val width: Double,
        val length: Double,
        val x: Double,
        val y: Double,
    )

}
