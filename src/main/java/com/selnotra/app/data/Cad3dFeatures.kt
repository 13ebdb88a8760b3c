/*
 * Reads STEP (ISO-10303-21) text with regular expressions and turns its points, directions,
 * placements and cylinder, cone, plane and circle entities into hole, chamfer, miter and thread
 * hints in millimetres. recognize reads a bounded prefix of the file and hands it to
 * recognizeText. There, coaxial cylinders and cones are grouped and classified, after cylinders
 * that look like bend arcs or the outer contour are removed. attach checks for STEP and calls
 * merge, which folds a Result into a GeometryAnalysis through mergeRecognized and
 * applyCountersinkLink and also updates engraving work and flange hosting. Each call builds its
 * own maps, so no state is shared between calls.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.CountersinkLink
import com.selnotra.app.domain.CutFeatureCounts
import com.selnotra.app.domain.EngravingWork
import com.selnotra.app.domain.EvidenceState
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.GeometryEvidence
import com.selnotra.app.domain.GeometryFormat
import com.selnotra.app.domain.HostFlange
import com.selnotra.app.domain.MachiningSide
import com.selnotra.app.domain.SurfaceFeature
import com.selnotra.app.domain.SurfaceRecess
import com.selnotra.app.domain.Vec3

import java.io.File

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * **3D-Truth:** Löcher / Fasen im STEP **B-Rep** (Zylinder, Kegel, Ebene, Kreis).
 * Zylinder von Biegeradien und Außenkontur werden ausgeschlossen.
 */
object Cad3dFeatures {

    /** Ein erkanntes Loch (oder Kegel-Anteil) aus dem B-Rep. */
    data class Hole3d(
        val kind: String,
        val throughDiaMm: Double,
        val outerDiaMm: Double,
        val depthMm: Double,
        val angleDeg: Double,
        val x: Double, val y: Double, val z: Double,
    )

    /**
     * Every field defaults to empty or zero, so Result() stands for "nothing recognized". The
     * notes are finished German display strings that merge copies into the analysis.
     */
    data class Result(
        val holes: List<Hole3d> = emptyList(),
        val countersinkNote: String = "",
        val countersinkAngleDeg: Double = 0.0,
        val countersinkOuterDiaMm: Double = 0.0,
        val counterboreNote: String = "",
        val blindHoleNote: String = "",
        val chamferNote: String = "",
        /** Lange schräge Flächen (Gehrung), getrennt von kurzen Fasen. */
        val miterNote: String = "",
        /** Gewinde / Passungs-Hinweis aus Beschreibungen und Produktnamen im STEP-Text (B-Rep hat keine Helix). */
        val threadNote: String = "",
        val summary: String = "",
        /** Zylinder/Kegel/Kreise/Ebenen samt Schalen-Id (CLOSED_SHELL). */
        val surfaces: List<CountersinkLink.Surface> = emptyList(),
        val surfaceFeatures: List<SurfaceFeature> = emptyList(),
    ) {
        /**
         * Countersink, counterbore and blind notes are built only from entries in holes, so a
         * non-empty holes list covers them. surfaceFeatures is not counted here; merge handles it
         * on its own path.
         */
        val hasFeatures: Boolean get() = holes.isNotEmpty() || chamferNote.isNotBlank() || threadNote.isNotBlank() ||
            miterNote.isNotBlank()
    }

    /** Lese STEP aus [file] (begrenzt) und klassifiziere 3D-Features. */
    fun recognize(file: File, thicknessHint: Double = 0.0): Result {
        // A missing or empty file gives an empty Result before any read is tried.
        if (!file.isFile || file.length() <= 0L) return Result()
        // Files over 4,000,000 bytes are skipped entirely. For smaller files only a prefix of up
        // to 3,000,000 is read, and runCatching turns a read failure into an empty string.
        if (file.length() > 4_000_000L) return Result()
        val text = runCatching { ShopPack.readPrefix(file, 3_000_000) }
            .getOrNull().orEmpty()
        // Only text that carries the ISO-10303-21 marker is parsed; anything else gives an empty
        // Result.
        if (text.isNotBlank() && text.contains("ISO-10303-21", ignoreCase = true)) {
            return recognizeText(text, thicknessHint)
        }
        return Result()
    }

    /** Analyse um 3D-Features ergänzen (nur bei STEP). */
    fun attach(file: File, analysis: GeometryAnalysis): GeometryAnalysis {
        // The file counts as STEP if the analysis format says so or if the extension is step, stp
        // or ste. The analysis thickness candidate is passed on as the hint.
        val stepFile = analysis.format.equals("STEP", ignoreCase = true) ||
            file.extension.lowercase() in setOf("step", "stp", "ste")
        if (!stepFile) return analysis
        val feat = recognize(file, analysis.thicknessCandidateMm)
        return merge(analysis, feat)
    }

    /** Erkannte 3D-Features in bestehendes Ergebnis einmischen. */
    fun merge(analysis: GeometryAnalysis, feat: Result): GeometryAnalysis {
        // When nothing was recognized, the notes and evidence stay as they are, but the
        // surface-recess and flange steps below still run.
        val merged = if (!feat.hasFeatures) analysis else mergeRecognized(analysis, feat)
        // Only surface features whose bottom face id and type are not already in the analysis
        // count as fresh, so a recess that is already known is not added to engraving work a
        // second time.
        val fresh = feat.surfaceFeatures.filter { sf ->
            analysis.surfaceFeatures.none { it.bottomFaceId == sf.bottomFaceId && it.type == sf.type }
        }
        val work = EngravingWork.withSurfaceRecesses(
            merged.engravingWork,
            CutFeatureCounts.specCount(merged.inferredEngraveSpecifications),
            fresh,
        )
        val hosted = HostFlange.assign(merged.modelFeatures, merged.detectedBends)
        // engraveCount is recomputed only when the engraving work changed; it then takes the
        // larger of the old count and the decoded element count. surfaceFeatures is replaced by
        // the recognized list, not merged with the old one.
        return merged.copy(
            engravingWork = work,
            engraveCount = if (work == merged.engravingWork) merged.engraveCount
            else maxOf(merged.engraveCount, EngravingWork.decode(work).elements),
            modelFeatures = hosted,
            surfaceFeatures = feat.surfaceFeatures,
        )
    }

    /**
     * Builds the 3D evidence and lets each non-blank 3D note override its text-derived
     * counterpart. A blank 3D value keeps the existing analysis value.
     */
    private fun mergeRecognized(analysis: GeometryAnalysis, feat: Result): GeometryAnalysis {
        val evidence = analysis.evidence.toMutableList()
        // Blank values add nothing. An existing evidence entry with the same key wins, so the
        // fixed confidence 88 entry is added at most once per key.
        fun add(key: String, label: String, value: String) {
            if (value.isBlank()) return
            if (evidence.none { it.key == key }) {
                evidence += GeometryEvidence(key, label, value,
                    "3D-B-Rep · Zylinder/Kegel/Ebene",
                    88, EvidenceState.DETECTED)
            }
        }
        add("csink3d", "Versenkung 3D", feat.countersinkNote)
        add("cbore3d", "Senkbohrung 3D", feat.counterboreNote)
        add("blind3d", "Sackloch 3D", feat.blindHoleNote)
        add("chamfer3d", "Fase 3D", feat.chamferNote)
        add("thread3d", "Gewinde / Passung", feat.threadNote)

        // The 3D summary is appended to the existing message with a separator; a blank summary
        // leaves the message unchanged.
        val summary = if (feat.summary.isBlank()) analysis.message
            else analysis.message + " · 3D-Features ${feat.summary}"

        val merged = analysis.copy(
            message = summary,
            evidence = evidence,
            // Lochangaben aus dem Text bleiben erhalten.
            inferredHoleSpecifications = mergeHoleSpecs(analysis.inferredHoleSpecifications, feat),
            inferredCountersinkNote = feat.countersinkNote.ifBlank { analysis.inferredCountersinkNote },
            inferredCountersinkAngleDeg = if (feat.countersinkAngleDeg > 0.0)
                feat.countersinkAngleDeg else analysis.inferredCountersinkAngleDeg,
            inferredCountersinkOuterDiaMm = if (feat.countersinkOuterDiaMm > 0.0)
                feat.countersinkOuterDiaMm else analysis.inferredCountersinkOuterDiaMm,
            inferredChamferNote = feat.chamferNote.ifBlank { analysis.inferredChamferNote },
            inferredMiterNote = feat.miterNote.ifBlank { analysis.inferredMiterNote },
            inferredBlindHoleNote = feat.blindHoleNote.ifBlank { analysis.inferredBlindHoleNote },
            inferredCounterboreNote = feat.counterboreNote.ifBlank { analysis.inferredCounterboreNote },
            inferredThreadNote = feat.threadNote.ifBlank { analysis.inferredThreadNote },
        )
        // Senkungen mit den Modell-Features verknüpfen
        return applyCountersinkLink(merged, feat)
    }

    /**
     * Passes the model features, all parsed surfaces and the thickness to CountersinkLink.apply.
     * If the link reports not applied, the analysis comes back unchanged.
     */
    private fun applyCountersinkLink(analysis: GeometryAnalysis, feat: Result): GeometryAnalysis {
        val link = CountersinkLink.apply(
            analysis.modelFeatures,
            feat.surfaces,
            analysis.thicknessCandidateMm,
        )
        if (!link.applied) return analysis
        // NaN, infinite or non-positive link values become null, so they fall back to other values
        // below instead of being stored.
        val angle = link.angleDeg.takeIf { it.isFinite() && it > 0.0 }
        val diamMm = link.majorDiameterMm.takeIf { it.isFinite() && it > 0.0 }
        // Mark-only means the link found engravings but no countersinks. In that case the csink3d
        // evidence is swapped for a mark3d entry, and the countersink note, angle and outer
        // diameter are cleared below.
        val markOnly = link.engravingCount > 0 && link.countersinkCount == 0
        val ev = if (markOnly) {
            analysis.evidence.filterNot { it.key == "csink3d" } +
                GeometryEvidence("mark3d", "Gravur/Markierung 3D", link.note,
                    "3D-B-Rep · Kontur ohne Schneidzylinder", 88, EvidenceState.DETECTED)
        } else analysis.evidence
        // The side assignment works on the link's feature list, not on the analysis's own list,
        // and its result becomes modelFeatures.
        val assigned = MachiningSide.assign(
            link.features, feat.surfaces, analysis.thicknessCandidateMm)
        // The hole count and hole specifications are taken from the link only when it asks to
        // replace them; otherwise both stay as they were.
        val holes = if (link.replaceHoleSpec) link.holeCount else analysis.holes
        val holeSpec = if (link.replaceHoleSpec) link.holeSpecifications
            else analysis.inferredHoleSpecifications
        // The order of branches matters. Found countersinks win, mark-only clears the note, and
        // otherwise a non-blank link note still replaces the text note.
        val csNote = when {
            link.countersinkCount > 0 -> link.note.ifBlank { analysis.inferredCountersinkNote }
            markOnly -> ""
            link.note.isNotBlank() -> link.note
            else -> analysis.inferredCountersinkNote
        }
        return analysis.copy(
            holes = holes,
            evidence = ev,
            inferredHoleSpecifications = holeSpec,
            inferredCountersinkNote = csNote,
            inferredCountersinkAngleDeg = when {
                // A missing link angle falls back to the existing angle, whereas a missing
                // diameter falls to 0.0 in the branch below.
                link.countersinkCount > 0 -> angle ?: analysis.inferredCountersinkAngleDeg
                markOnly -> 0.0
                else -> analysis.inferredCountersinkAngleDeg
            },
            inferredCountersinkOuterDiaMm = when {
                // The link diameter is used when the link found countersinks; mark-only resets it
                // to 0.0, and otherwise the existing value stays.
                link.countersinkCount > 0 -> diamMm ?: 0.0
                markOnly -> 0.0
                else -> analysis.inferredCountersinkOuterDiaMm
            },
            modelFeatures = assigned,
        )
    }

    private fun mergeHoleSpecs(existing: String, feat: Result): String = existing

    // ---------------------------------------------------------------- parser

    fun recognizeText(raw: String, thicknessHint: Double = 0.0): Result {
        // Line breaks become spaces so that entities spread over several lines match the
        // single-line patterns. "\r\n" is replaced first so that it turns into one space rather
        // than two.
        val text = raw.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ')
        // STEP-Koordinaten aus der deklarierten Längeneinheit in mm umrechnen.
        val lenToMm = lengthUnitToMm(text.take(262144))
        // The map is keyed by entity id strings without '#', and holds both surface ids and curve
        // ids.
        val shellOf = solidIndex(text) // #surfaceId -> #shellId

        val points = LinkedHashMap<Int, Vec3>()
        val dirs = LinkedHashMap<Int, Vec3>()
        val placements = LinkedHashMap<Int, Pair<Int, Int>>()
        // Only points with exactly three plain numeric coordinates match. If any coordinate fails
        // to parse, return@forEach leaves the inline map and skips the whole point.
        Regex("#(\\d+)\\s*=\\s*CARTESIAN_POINT\\s*\\([^,]*,\\s*\\(([-+0-9.Ee]+),\\s*([-+0-9.Ee]+),\\s*([-+0-9.Ee]+)\\)\\)",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            val (x, y, z) = (2..4).map { m.groupValues[it].toDoubleOrNull() ?: return@forEach }
            points[m.groupValues[1].toInt()] = Vec3(x * lenToMm, y * lenToMm, z * lenToMm)
        }
        Regex("#(\\d+)\\s*=\\s*DIRECTION\\s*\\([^,]*,\\s*\\(([-+0-9.Ee]+),\\s*([-+0-9.Ee]+),\\s*([-+0-9.Ee]+)\\)\\)",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            val (x, y, z) = (2..4).map { m.groupValues[it].toDoubleOrNull() ?: return@forEach }
            // Directions are normalized so that dot products later act as cosines; they are not
            // scaled by the unit factor.
            dirs[m.groupValues[1].toInt()] = Vec3(x, y, z).normalized()
        }
        // Only the location id and the axis id are kept; the reference direction is ignored.
        Regex("#(\\d+)\\s*=\\s*AXIS2_PLACEMENT_3D\\s*\\([^,]*,\\s*#(\\d+)\\s*,\\s*#(\\d+)",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            placements[m.groupValues[1].toInt()] = m.groupValues[2].toInt() to m.groupValues[3].toInt()
        }

        // Platzierung → (Ursprung, Achse), falls auflösbar.
        fun placed(surfaceId: Int): Pair<Vec3, Vec3>? {
            // Any broken link (no placement, point or direction) returns null, and the calling
            // surface is dropped.
            val (pid, did) = placements[surfaceId] ?: return null
            val o = points[pid] ?: return null
            val a = dirs[did] ?: return null
            return o to a
        }

        val cylinders = ArrayList<Surf>()
        val cones = ArrayList<Surf>()
        val planes = ArrayList<Surf>()
        val circles = ArrayList<Surf>()

        // Cylinders are kept only for radii from 0.4 to 80 mm after unit scaling, which is
        // diameters from 0.8 to 160 mm.
        Regex("#(\\d+)\\s*=\\s*CYLINDRICAL_SURFACE\\s*\\([^,]*,\\s*#(\\d+)\\s*,\\s*([-+0-9.Ee]+)\\s*\\)",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            val p = placed(m.groupValues[2].toInt()) ?: return@forEach
            val r = (m.groupValues[3].toDoubleOrNull() ?: return@forEach) * lenToMm
            if (r in 0.4..80.0)
                cylinders += Surf(Kind.CYL, p.first, p.second, r, 0.0, m.groupValues[1], shellOf[m.groupValues[1]] ?: "")
        }
        Regex("#(\\d+)\\s*=\\s*CONICAL_SURFACE\\s*\\([^,]*,\\s*#(\\d+)\\s*,\\s*([-+0-9.Ee]+)\\s*,\\s*([-+0-9.Ee]+)\\s*\\)",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            val p = placed(m.groupValues[2].toInt()) ?: return@forEach
            val r = (m.groupValues[3].toDoubleOrNull() ?: return@forEach) * lenToMm
            val rawAng = (m.groupValues[4].toDoubleOrNull() ?: return@forEach)
            // Halbwinkel in Grad oder Bogenmaß
            val semi = if (rawAng > 6.3) rawAng else Math.toDegrees(rawAng)
            if (r in 0.4..90.0 && semi in 8.0..75.0)
                cones += Surf(Kind.CONE, p.first, p.second, r, semi, m.groupValues[1], shellOf[m.groupValues[1]] ?: "")
        }
        // Planes are not filtered; every resolvable plane feeds thickness, sheet normal and bevel
        // detection.
        Regex("#(\\d+)\\s*=\\s*PLANE\\s*\\([^,]*,\\s*#(\\d+)\\s*\\)",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            val p = placed(m.groupValues[2].toInt()) ?: return@forEach
            planes += Surf(Kind.PLANE, p.first, p.second, 0.0, 0.0, m.groupValues[1], shellOf[m.groupValues[1]] ?: "")
        }
        Regex("#(\\d+)\\s*=\\s*CIRCLE\\s*\\([^,]*,\\s*#(\\d+)\\s*,\\s*([-+0-9.Ee]+)\\s*\\)",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            val p = placed(m.groupValues[2].toInt()) ?: return@forEach
            val r = (m.groupValues[3].toDoubleOrNull() ?: return@forEach) * lenToMm
            // Circles of any positive radius are kept; they serve as depth markers in axialSpan.
            if (r > 0.0) circles += Surf(Kind.CIRCLE, p.first, p.second, r, 0.0, m.groupValues[1], shellOf[m.groupValues[1]] ?: "")
        }

        // The hint wins when it lies in 0.4..40 mm, then the most common plane distance. 0.0
        // switches off the outer-bend check and blind-hole detection.
        val thickness = thicknessHint.takeIf { it in 0.4..40.0 } ?: thicknessFromPlanes(planes) ?: 0.0
        // The sheet normal may be null when there are no planes; the filters and bevel detection
        // below then accept all cones and cylinders, or find no bevels.
        val sheetN = sheetNormal(planes)

        // Biegeradien: Innenradien von Zylinderpaaren im Abstand der Blechdicke
        val bendRadii = bendRadiiOf(cylinders, thickness)

        // Außenkontur-Zylinder: alle Bauteilpunkte liegen innerhalb seines Radius
        val partPoints = points.values
        // True when every parsed point in the file lies within radius + 0.05 mm of the cylinder
        // axis, so the cylinder wraps the whole part. With fewer than 4 points no cylinder counts
        // as outer.
        fun outerSurface(c: Surf): Boolean {
            if (partPoints.size < 4) return false
            val axis = c.axis.normalized()
            val maxOrth = partPoints.maxOf { p ->
                val v = p.minus(c.origin)
                val along = v.dot(axis)
                v.minus(axis.times(along)).length()
            }
            return maxOrth <= c.radius + 0.05
        }

        // Rejects cylinders whose radius is within 0.25 of an inner bend radius or within 0.30 of
        // inner + thickness. It also rejects axes with |cos| ≤ 0.72 to the sheet normal. Example:
        // t = 2 with bend radii 1 and 3 gives inner radius 1, so cylinders of radius 1 and 3 go,
        // while radius 2.5 stays.
        val holeCyls = cylinders.filter { c ->
            !outerSurface(c) &&
                bendRadii.none { abs(it - c.radius) <= 0.25 } &&
                // Außenseite des Biegebogens (Innenradius + Dicke) ist kein Loch
                (thickness <= 0.0 ||
                    bendRadii.none { abs(it + thickness - c.radius) <= 0.30 }) &&
                (sheetN == null || abs(c.axis.dot(sheetN)) > 0.72)
        }
        // Cones get only the axis check; bend radii are not applied to them.
        val holeCones = cones.filter {
            sheetN == null || abs(it.axis.dot(sheetN)) > 0.72
        }
        // Zylinder und Kegel gemeinsam nach Achse zu Löchern gruppieren
        val holes = cluster(holeCyls + holeCones).mapNotNull { classify(it, circles, thickness) }

        // The kind strings come from classify. "stepped" and "counterbore" are counted together as
        // bores.
        val countersinks = holes.filter { it.kind == "countersink" }
        val bores = holes.filter { it.kind == "counterbore" || it.kind == "stepped" }
        val blind = holes.filter { it.kind == "blind" }

        // Each bevel is a pair of (snapped angle, extent in mm). The 28 split compares the extent,
        // not the angle: short slopes are chamfers, longer ones are miters.
        val bevels = bevelsFrom(planes, points.values.toList(), sheetN)
        val chamfers = bevels.filter { it.second <= 28.0 }
        val miters = bevels.filter { it.second > 28.0 }
        val threadNote = threadFrom(text)
        // The sample shown is the countersink with the smallest through diameter, while the count
        // covers all countersinks.
        val countersinkNote: String =
            if (countersinks.isEmpty()) ""
            else countersinks.minBy { it.throughDiaMm }.let { s ->
                "Versenkung · ${GeometryFormat.mm(s.angleDeg)}° · " +
                    "Außen Ø${GeometryFormat.mm(s.outerDiaMm)} · Bohrung Ø${GeometryFormat.mm(s.throughDiaMm)} · " +
                    "${countersinks.size}× aus Kegel (CONICAL_SURFACE)"
            }
        // If any counterbore exists, only counterbores are counted and the first one is the
        // sample, so stepped bores are left out of this note. The summary below counts all bores.
        val counterboreNote: String =
            if (bores.isEmpty()) ""
            else if (bores.any { it.kind == "counterbore" }) {
                val n = bores.count { it.kind == "counterbore" }
                val sample = bores.first { it.kind == "counterbore" }
                "Senkbohrung · ${n}× Ø${GeometryFormat.mm(sample.outerDiaMm)} / Ø${GeometryFormat.mm(sample.throughDiaMm)} · koaxiale Zylinder"
            } else {
                "Stufenbohrung · ${bores.size}× aus koaxialen Zylindern"
            }
        // The blind note shows the smallest-diameter blind hole, and its depth, as the sample.
        val blindNote: String =
            if (blind.isEmpty()) "" else blind.minBy { it.throughDiaMm }.let { b ->
                "Sackloch · ${blind.size}× Ø${GeometryFormat.mm(b.throughDiaMm)} × ${GeometryFormat.mm(b.depthMm)} mm tief (Zylinder < Blechdicke)"
            }
        // The angle shown is the average of the snapped bevel angles.
        val chamferNote: String =
            if (chamfers.isEmpty()) "" else "Schräge · ${GeometryFormat.mm(chamfers.map { it.first }.average())}° · ${chamfers.size}× aus 3D-Fasenfläche"
        val miterNote: String =
            if (miters.isEmpty()) "" else "Gehrung · ${GeometryFormat.mm(miters.map { it.first }.average())}° · ${miters.size}× lange 3D-Schräge"

        // Through holes and miters do not appear in the summary; an empty list gives an empty
        // string.
        val summary = listOfNotNull(
            if (countersinks.isNotEmpty()) "${countersinks.size}× Versenkung" else null,
            if (bores.isNotEmpty()) "${bores.size}× Stufe" else null,
            if (blind.isNotEmpty()) "${blind.size}× Sackloch" else null,
            if (chamfers.isNotEmpty()) "${chamfers.size}× Fase" else null,
            threadNote.takeIf { it.isNotBlank() },
        ).joinToString(" · ")

        // SurfaceRecess gets the raw text, not the line-flattened copy.
        val surfaceFeatures = SurfaceRecess.recognize(raw)
        // surfaces lists every parsed cylinder, cone, circle and plane, in that order. This
        // includes the bend and outer-contour cylinders that the hole filter removed.
        return Result(
            holes = holes,
            countersinkNote = countersinkNote,
            countersinkAngleDeg = countersinks.minByOrNull { it.throughDiaMm }?.angleDeg ?: 0.0,
            countersinkOuterDiaMm = countersinks.minByOrNull { it.throughDiaMm }?.outerDiaMm ?: 0.0,
            counterboreNote = counterboreNote,
            blindHoleNote = blindNote,
            chamferNote = chamferNote,
            miterNote = miterNote,
            threadNote = threadNote,
            summary = summary,
            surfaces = cylinders.map { toLinkSurface("CYLINDER", it) } +
                cones.map { toLinkSurface("CONE", it) } +
                circles.map { toLinkSurface("CIRCLE", it) } +
                planes.map { toLinkSurface("PLANE", it) },
            surfaceFeatures = surfaceFeatures,
        )
    }

    /**
     * Flattens a Surf into the link's surface record and keeps both the entity id and the shell
     * id.
     */
    private fun toLinkSurface(kind: String, surf: Surf): CountersinkLink.Surface =
        CountersinkLink.Surface(
            kind, surf.origin.x, surf.origin.y, surf.origin.z,
            surf.axis.x, surf.axis.y, surf.axis.z,
            surf.radius, surf.semiAngleDeg,
            surf.id, surf.solidId,
        )

    // --------------------------------------------------------------- internals

    private enum class Kind { CYL, CONE, PLANE, CIRCLE }

    /** Achse/Radius einer Fläche; [kind] entscheidet zylindrisch/konisch/eben/Kreis. */
    private data class Surf(
        val kind: Kind, val origin: Vec3, val axis: Vec3,
        val radius: Double, val semiAngleDeg: Double,
        val id: String = "", val solidId: String = "",
    )

    /** Fläche/Kurve → CLOSED_SHELL-Id (über ADVANCED_FACE bzw. BOUND → LOOP → EDGE → CURVE). */
    private fun solidIndex(text: String): Map<String, String> {
        /**
         * ADVANCED_FACE gives face to surface and face to its bound ids. The bound list contains
         * only references, so [^)]* stops at its closing parenthesis.
         */
        val advFace = LinkedHashMap<String, String>() // #face -> #surface
        val faceBounds = LinkedHashMap<String, List<String>>()
        Regex("#(\\d+)\\s*=\\s*ADVANCED_FACE\\s*\\([^,]*,\\s*\\(([^)]*)\\)\\s*,\\s*#(\\d+)",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            advFace[m.groupValues[1]] = m.groupValues[3]
            faceBounds[m.groupValues[1]] = Regex("#(\\d+)").findAll(m.groupValues[2])
                .map { it.groupValues[1] }.toList()
        }
        /**
         * A face listed in more than one CLOSED_SHELL ends up mapped to the last shell matched.
         */
        val faceToShell = LinkedHashMap<String, String>()
        Regex("#(\\d+)\\s*=\\s*CLOSED_SHELL\\s*\\([^,]*,\\s*\\(([^)]*)\\)",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            Regex("#(\\d+)").findAll(m.groupValues[2]).forEach { faceToShell[it.groupValues[1]] = m.groupValues[1] }
        }
        /**
         * If one surface is used by several faces, the later face's shell overwrites the earlier
         * one.
         */
        val surfaceToShell = LinkedHashMap<String, String>()
        advFace.forEach { (face, surface) ->
            faceToShell[face]?.let { shell -> surfaceToShell[surface] = shell }
        }
        // Kreise/Kanten → Schale über BOUND → LOOP → EDGE → CURVE
        val bound = LinkedHashMap<String, String>()
        /**
         * FACE_BOUND and FACE_OUTER_BOUND are both mapped from bound to loop.
         */
        Regex("#(\\d+)\\s*=\\s*FACE_(?:OUTER_)?BOUND\\s*\\([^,]*,\\s*#(\\d+)",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m -> bound[m.groupValues[1]] = m.groupValues[2] }
        val loopEdges = LinkedHashMap<String, List<String>>()
        Regex("#(\\d+)\\s*=\\s*EDGE_LOOP\\s*\\([^,]*,\\s*\\(([^)]*)\\)",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            loopEdges[m.groupValues[1]] = Regex("#(\\d+)").findAll(m.groupValues[2]).map { it.groupValues[1] }.toList()
        }
        val edgeOf = LinkedHashMap<String, String>()
        /**
         * Only oriented edges written with '*' for both vertices match; the captured id is the
         * underlying edge.
         */
        Regex("#(\\d+)\\s*=\\s*ORIENTED_EDGE\\s*\\([^,]*,\\s*\\*\\s*,\\s*\\*\\s*,\\s*#(\\d+)",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m -> edgeOf[m.groupValues[1]] = m.groupValues[2] }
        val curveOf = LinkedHashMap<String, String>()
        Regex("#(\\d+)\\s*=\\s*EDGE_CURVE\\s*\\([^,]*,\\s*#\\d+\\s*,\\s*#\\d+\\s*,\\s*#(\\d+)",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m -> curveOf[m.groupValues[1]] = m.groupValues[2] }
        faceBounds.forEach { (face, bounds) ->
            val shell = faceToShell[face] ?: return@forEach
            for (b in bounds) {
                val loop = bound[b] ?: continue
                for (oe in loopEdges[loop] ?: emptyList()) {
                    // A loop member that is not a known oriented edge is looked up directly as an
                    // edge curve.
                    val ec = edgeOf[oe] ?: oe
                    val curve = curveOf[ec] ?: continue
                    // putIfAbsent keeps surface mappings made from ADVANCED_FACE, and for curves
                    // it keeps the first shell found.
                    surfaceToShell.putIfAbsent(curve, shell)
                }
            }
        }
        return surfaceToShell
    }

    /** Quell-Längeneinheit → mm (SI_UNIT·MILLI·METRE = Faktor 1, Inch = 25.4 …). */
    private fun lengthUnitToMm(probe: String): Double {
        // Uses substring checks, not a parse of unit entities. Milli-metre wins first (factor 1),
        // then inch with LENGTH_UNIT and no MILLI (25.4), then plain metre (1000). Anything else
        // defaults to 1. Example: ".MILLI.,.METRE." gives 1.0.
        val hasMetre = probe.contains(".METRE.", ignoreCase = true) ||
            probe.contains(".METER.", ignoreCase = true)
        val hasMilli = probe.contains(".MILLI.", ignoreCase = true)
        val hasMm = probe.contains("MILLIMETRE", ignoreCase = true) ||
            probe.contains("MILLIMETER", ignoreCase = true) ||
            probe.contains("CONVERSION_BASED_UNIT('MM'", ignoreCase = true)
        if ((hasMetre && hasMilli) || hasMm) return 1.0
        val hasLen = probe.contains("LENGTH_UNIT()", ignoreCase = true)
        if (hasLen && (probe.contains("SI_UNIT(.INCH.)", ignoreCase = true) ||
                probe.contains("CONVERSION_BASED_UNIT('INCH'", ignoreCase = true)) &&
            !hasMilli
        ) return 25.4
        if (hasMetre && !hasMilli) return 1000.0
        return 1.0
    }

    /** Zylinder/Kegel, deren Achsen deckungsgleich sind, gehören zu einem Loch. */
    private fun cluster(surfs: List<Surf>): List<List<Surf>> {
        // Builds transitive groups. A surface joins a group if it is coaxial with any member, and
        // passes repeat until nothing joins. So A~B and B~C end up together even if A and C alone
        // would not. Each unused surface seeds a new group in input order.
        val used = BooleanArray(surfs.size)
        val out = ArrayList<List<Surf>>()
        for (i in surfs.indices) {
            if (used[i]) continue
            used[i] = true
            val group = mutableListOf(surfs[i])
            var grew = true
            while (grew) {
                grew = false
                for (j in surfs.indices) {
                    if (used[j]) continue
                    if (group.any { coaxial(it, surfs[j]) }) {
                        used[j] = true; group += surfs[j]; grew = true
                    }
                }
            }
            out += group
        }
        return out
    }

    private fun coaxial(a: Surf, b: Surf): Boolean {
        // Parallel and antiparallel axes both pass at |cos| ≥ 0.97. The test measures b's origin
        // against a's axis line only, so it is not symmetric.
        if (abs(a.axis.dot(b.axis)) < 0.97) return false
        val diff = b.origin.minus(a.origin)
        val proj = diff.minus(a.axis.times(diff.dot(a.axis)))
        return proj.length() < 0.9
    }

    private fun classify(
        group: List<Surf>,
        circles: List<Surf>,
        thickness: Double,
    ): Hole3d? {
        // Distinct radii are compared in steps of 0.05 mm via rounding of r·20. Example: 3.0 gives
        // 60 and 3.02 gives 60.4, which rounds to 60, so both count as one radius. rMin prefers
        // cylinders, and cone radii count only when there is no cylinder.
        val cyl = group.filter { it.kind == Kind.CYL }
        val cone = group.filter { it.kind == Kind.CONE }
        if (cyl.isEmpty() && cone.isEmpty()) return null
        val radii = (cyl.map { it.radius } + cone.map { it.radius }).distinctBy { (it * 20).roundToInt() }.sorted()
        val rMin = cyl.minOfOrNull { it.radius } ?: cone.minOf { it.radius }
        val rMax = (cyl.maxOfOrNull { it.radius } ?: 0.0).coerceAtLeast(cone.maxOfOrNull { it.radius } ?: 0.0)
        // The origin comes from the smallest-radius surface, while the axis comes from the first
        // surface in the group.
        val anchor = (cyl + cone).minBy { it.radius }
        val origin = anchor.origin
        val axis = (cyl + cone).first().axis
        val dia = rMin * 2.0
        val outerDia = rMax * 2.0
        fun span(radius: Double): Double = axialSpan(origin, axis, radius, circles)
        // The depth is the largest circle-pair span found for any of the distinct radii, or 0 when
        // no pair matches.
        val depthMax = radii.maxOfOrNull { span(it) } ?: 0.0

        // A short large seat means a span from 0.35 to 0.85·t, or no circle span with a ratio of
        // 1.18..2.60. Example: rMin 3, rMax 5.5 and t 4 give ratio 1.83 and, with span 1.5, a
        // counterbore. With t = 0 only the no-span branch can apply.
        fun cbore(): Hole3d {
            val deepCyl = span(rMax)
            val ratio = if (rMin > 0.0) rMax / rMin else 1.0
            // Kurzer großer Sitz → Senkbohrung, sonst Stufenbohrung.
            val shortSeat = deepCyl in 0.35..thickness * 0.85 ||
                (deepCyl <= 0.0 && ratio in 1.18..2.60)
            val kind = if (shortSeat && ratio in 1.12..2.85) "counterbore" else "stepped"
            return Hole3d(kind, dia, outerDia, depthMax.coerceAtLeast(deepCyl), 0.0, origin.x, origin.y, origin.z)
        }
        // The full angle is twice the largest semi-angle, so 45° gives 90°. The outer diameter is
        // at least the widest cone diameter, and the depth is at least 0.4 mm.
        fun cs(): Hole3d {
            val ang = cone.maxOf { it.semiAngleDeg } * 2.0
            val dMax = cone.maxOf { it.radius } * 2.0
            return Hole3d("countersink", dia, dMax.coerceAtLeast(outerDia), depthMax.coerceAtLeast(0.4), ang,
                origin.x, origin.y, origin.z)
        }

        // Precedence: any cone makes a countersink, then two or more distinct radii make a
        // counterbore or stepped bore, then a single cylinder is checked. A diameter outside
        // 1.2..60 mm, or two cylinders of the same radius, gives null.
        return when {
            cone.isNotEmpty() && dia in 1.2..60.0 -> cs()
            radii.size >= 2 && dia in 1.2..60.0 -> cbore()
            cyl.size == 1 && dia in 1.2..60.0 -> {
                val sp = span(rMin)
                // Blind needs t > 0.8 and a span from 0.4 to 0.78·t. Example: t = 3 and span 1.5
                // give a blind hole 1.5 deep. Span 0 gives a through hole with depth t.
                val blind = thickness > 0.8 && sp in 0.4..thickness * 0.78
                Hole3d(
                    if (blind) "blind" else "through",
                    dia, dia, if (blind) sp else thickness.coerceAtLeast(sp),
                    0.0, origin.x, origin.y, origin.z,
                )
            }
            else -> null
        }
    }

    /**
     * Circles count when their radius is within 0.22, their axis is parallel (|cos| > 0.96) and
     * their centre is within 0.9 mm of the axis line. With circles at axial positions 0 and 2, the
     * span is 2.0. Fewer than two circles give 0.
     */
    private fun axialSpan(origin: Vec3, axis: Vec3, radius: Double, circles: List<Surf>): Double {
        val hits = circles.filter {
            abs(it.radius - radius) <= 0.22 && abs(it.axis.dot(axis)) > 0.96 &&
                radial(it.origin, origin, axis) < 0.9
        }
        if (hits.size < 2) return 0.0
        val ts = hits.map { it.origin.minus(origin).dot(axis) }
        return abs(ts.max() - ts.min())
    }

    /**
     * The distance from p to the line through o along the axis; this expects a unit axis.
     */
    private fun radial(p: Vec3, o: Vec3, axis: Vec3): Double {
        val v = p.minus(o)
        return v.minus(axis.times(v.dot(axis))).length()
    }

    /**
     * Parallel plane pairs (|cos| ≥ 0.995) give their distance along the first normal, kept in
     * 0.4..30 mm and rounded to 0.01. The most frequent distance wins, and null comes back when no
     * pair qualifies.
     */
    private fun thicknessFromPlanes(planes: List<Surf>): Double? {
        val dists = ArrayList<Double>()
        for (i in planes.indices) for (j in i + 1 until planes.size) {
            val a = planes[i]; val b = planes[j]
            if (abs(a.axis.dot(b.axis)) < 0.995) continue // nicht parallel
            val d = abs(b.origin.minus(a.origin).dot(a.axis))
            if (d in 0.4..30.0) dists += (d * 100).roundToInt() / 100.0
        }
        return dists.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
    }

    /** Häufigste Ebenennormale ≈ Blechnormale. */
    private fun sheetNormal(planes: List<Surf>): Vec3? {
        // Normals within 0.02 of |cos| = 1 share a bucket, so opposite faces count together. A
        // bucket keeps its first plane's axis, and the fullest bucket wins.
        if (planes.isEmpty()) return null
        class Bucket(val n: Vec3, var count: Int)
        val buckets = ArrayList<Bucket>()
        for (p in planes) {
            val hit = buckets.firstOrNull { abs(abs(it.n.dot(p.axis)) - 1.0) < 0.02 }
            if (hit != null) hit.count++ else buckets += Bucket(p.axis, 1)
        }
        return buckets.maxByOrNull { it.count }?.n
    }

    /**
     * Each unused radius pairs with the first later unused radius that is larger by t ± 0.25, and
     * the smaller one is recorded. Example: t = 2 with radii 1, 3 and 5 gives [1], because 5 is
     * left without a partner.
     */
    private fun bendRadiiOf(cylinders: List<Surf>, thickness: Double): List<Double> {
        if (thickness !in 0.4..30.0) return emptyList()
        val radii = cylinders.map { it.radius }.distinctBy { (it * 20).roundToInt() }.sorted()
        // paarweise: r_outer = r_inner + t (Außen- und Innenzylinder desselben Bogens)
        val inner = ArrayList<Double>()
        val used = BooleanArray(radii.size)
        for (i in radii.indices) {
            if (used[i]) continue
            val j = (i + 1 until radii.size).firstOrNull { !used[it] && abs(radii[it] - radii[i] - thickness) <= 0.25 }
            if (j != null) { used[i] = true; used[j] = true; inner += radii[i] }
        }
        return inner // Innenradien der Biegebögen
    }

    /**
     * Planes tilted 32..58° against the sheet normal are candidates. Points within 1.2 mm of the
     * plane and 24 mm of its origin form the slope, and the bounding-box diagonal must be 1.2..180
     * mm. Fewer than 3 such points skip the plane.
     */
    private fun bevelsFrom(planes: List<Surf>, verts: Collection<Vec3>, topNormal: Vec3?): List<Pair<Double, Double>> {
        if (topNormal == null) return emptyList()
        val bevels = ArrayList<Pair<Double, Double>>()
        for (s in planes) {
            val c = abs(s.axis.dot(topNormal)).coerceIn(0.0, 1.0)
            val ang = Math.toDegrees(acos(c))
            if (ang !in 32.0..58.0) continue
            // Ausdehnung der Bauteil-Punkte nahe der Schrägfläche
            val near = verts.filter { abs(it.minus(s.origin).dot(s.axis)) <= 1.2 && it.minus(s.origin).length() <= 24.0 }
            if (near.size < 3) continue
            val len = hypot(near.maxOf { it.x } - near.minOf { it.x },
                hypot(near.maxOf { it.y } - near.minOf { it.y }, near.maxOf { it.z } - near.minOf { it.z }))
            if (len in 1.2..180.0) bevels += snapAngle(ang) to len
        }
        return bevels
    }


    /** Produktname/STEP-Beschreibung → M-Gewinde ± H-Passung (ohne Helix-B-Rep). */
    private fun threadFrom(text: String): String {
        // Description values and product names are joined into one text, and only the first match
        // of each pattern is used.
        val blob = Regex("DESCRIPTIVE_REPRESENTATION_ITEM\\s*\\(\\s*'[^']*'\\s*,\\s*'([^']+)'",
            RegexOption.IGNORE_CASE).findAll(text).joinToString(" ") { it.groupValues[1] } +
            " " + Regex("PRODUCT\\s*\\(\\s*'([^']+)'", RegexOption.IGNORE_CASE)
                .findAll(text).joinToString(" ") { it.groupValues[1] }
        // Matches M, a diameter and an optional pitch after x or ×. Points become commas, so
        // "M2.5x0.45" is shown as "M2,5×0,45".
        val thread = Regex("\\bM\\s*(\\d+(?:[.,]\\d+)?)(?:\\s*[x×]\\s*([0-9]+(?:[.,]\\d+)?))?",
            RegexOption.IGNORE_CASE).find(blob)
        val fit = Regex("\\bH[6-8]\\b", RegexOption.IGNORE_CASE).find(blob)?.value?.uppercase()
        // Spaces are stripped from pipe threads, so "G 1/4" becomes "G1/4".
        val pipe = Regex("\\b(UNC|UNF|UNEF|NPT|G\\s*\\d+(?:/\\d+)?)\\b", RegexOption.IGNORE_CASE).find(blob)?.value
        val parts = buildList {
            thread?.let {
                val d = it.groupValues[1].replace('.', ',')
                val p = it.groupValues.getOrNull(2).orEmpty()
                add(if (p.isBlank()) "M$d" else "M$d×${p.replace('.', ',')}")
            }
            fit?.let { add(it) }
            pipe?.let { add(it.replace(" ", "")) }
        }
        if (parts.isEmpty()) return ""
        return "Gewinde / Passung · ${parts.joinToString(" ")} (STEP-Text, kein Helix-B-Rep)"
    }

    /**
     * Angles within 6° of a common value snap to it; others are rounded to 0.1°. Example: 43.2
     * becomes 45.0, while 30.04 becomes 30.0.
     */
    private fun snapAngle(deg: Double): Double {
        val common = listOf(45.0, 60.0, 82.0, 90.0, 100.0, 120.0)
        val nearest = common.minByOrNull { abs(it - deg) }
        return if (nearest != null && abs(nearest - deg) <= 6.0) nearest else (deg * 10).roundToInt() / 10.0
    }
}
