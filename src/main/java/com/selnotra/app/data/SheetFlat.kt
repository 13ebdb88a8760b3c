/*
 * SheetFlat turns a quote draft, plus an optional geometry analysis, into a flat sheet model: an
 * outline, cutouts, holes and bend lines, or else a failure reason. from() first picks the blank.
 * It tries the closed DXF/DWG loops (rawBlank); if those give none, it runs the PDF-only block
 * (displayOnlyBlank) and then falls back to the entered contour or a rectangle (unfoldBlank). It
 * then places bends in one of three ways: none for a plain cut part, grouped DXF bend segments
 * (fromDxfBends), or positions along the flange chain checked against the bend zones. When a DXF
 * length is close to the chain length but not equal, from() calls itself once more with a k-factor
 * derived from that difference.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.BendAngles
import com.selnotra.app.domain.BendDevelopmentCalculator
import com.selnotra.app.domain.BendRecords
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.GeometryFormat
import com.selnotra.app.domain.GeometrySegment
import com.selnotra.app.domain.KFactorRule
import com.selnotra.app.domain.QuoteDraft

import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Blechform → Flachgeometrie + Biegelinien: Außenkontur, Ausschnitte, Bohrungen, Biegelinien.
 *
 * Außenkontur-Priorität:
 *  1. DXF (echte Kontur) — passt sie nicht zum STEP-Blech, Fehler.
 *  2. Nur PDF-Blechzeichnung (Ansichten) → blockieren und DXF/STEP anfordern.
 *  3. Eingetragene Außenkontur der Abwicklung.
 *  4. Rechteck aus Länge×Breite der Abwicklung.
 *
 * Biegelinien: führt die DXF Biegelinien, aus der DXF; sonst aus der Flanschkette.
 */
object SheetFlat {

    /**
     * Each path here sets either flat or reason, never both; notes collects user-facing messages
     * along the way.
     */
    data class Outcome(val flat: SheetSolid.Flat?, val reason: String?, val notes: List<String>)

    fun from(draft: QuoteDraft, geometry: GeometryAnalysis? = null): Outcome {
        val notes = mutableListOf<String>()
        /**
         * Thickness must parse (a comma is allowed as decimal separator) and be strictly positive,
         * otherwise nothing else is evaluated.
         */
        val t = draft.thicknessMm.num()?.takeIf { it > 0.0 }
            ?: return fail("Blechdicke")
        /**
         * The countersink only adds a note; the blank keeps a plain through-hole.
         */
        CountersinkSpec.of(draft)?.let {
            notes.add("Senkung als Bohrung \u00d8${GeometryFormat.mm(it.throughDiaMm)} (Kegel nicht modelliert)")
        }
        /**
         * Only DXF or DWG analyses count as a contour source; any other format is still handed on
         * to unfoldBlank.
         */
        val dxf = geometry?.takeIf {
            it.format.equals("DXF", true) || it.format.equals("DWG", true)
        }
        /**
         * The mismatch is recognised by a substring of the analysis message, so the wording set
         * elsewhere must keep that text.
         */
        if (dxf != null && dxf.message.contains("passt nicht zum STEP-Blech")) {
            return fail("Außenkontur: die DXF passt nicht zum STEP-Blech daneben — DXF prüfen")
        }
        /**
         * The PDF-only block runs only when the DXF gave no blank; the `return` inside run leaves
         * from() itself.
         */
        val blank = dxf?.rawBlank(notes)
            ?: run {
                displayOnlyBlank(draft)?.let { return fail(it) }
                unfoldBlank(draft, geometry, notes) ?: return fail("Länge und Breite")
            }
        /**
         * Zero unless the flange chain and the detected bend-line count agree (see
         * chainBendCount).
         */
        val chainBends = chainBendCount(draft)
        val storedSized = BendRecords.stored(draft).count { it.manufacturingClass != "NOT_A_BEND" }
        // Rahmen aus der Abwicklung: keine DXF-Biegelinien übernehmen.
        val dxfBends = if (blank.unfoldFrame) emptyList()
            else dxf?.segments?.filter { it.bendLine && !it.engrave } ?: emptyList()
        // Ohne Kette und ohne DXF-Biegelinien nichts erfinden — Blech ohne Linien.
        if (chainBends < 1 && dxfBends.isEmpty()) {
            // With no bend evidence at all the part is a flat cut with k = 0; if detected or
            // stored bends exist but no chain matches them, the chain is requested instead.
            if (draft.detectedBendLines <= 0 && storedSized <= 0) {
                dxf?.let { notes.add("Keine Biegelinien in der DXF — ebener Zuschnitt") }
                return Outcome(blank.flat(t, 0.0, emptyList()), null, notes)
            }
            return fail("Flanschkette in mm, z. B. 20;30;50")
        }
        /**
         * The k-factor is checked only once bends are known to be needed.
         */
        val k = KFactorRule.effective(draft) ?: return fail("k-Faktor zwischen 0 und 0,5")
        // Biegelinien aus den DXF-Segmenten haben Vorrang. Ohne extrahierbare Gruppen Kettenpfad.
        if (dxfBends.isNotEmpty()) {
            // fromDxfBends yields null only when no group formed; its failure outcomes are
            // non-null and are returned here as they are.
            fromDxfBends(draft, blank, dxfBends, t, k, notes)?.let { return it }
        }
        /**
         * Reached when there are no DXF bend segments or none could be grouped.
         */
        if (chainBends < 1) return fail("Flanschkette in mm, z. B. 20;30;50")
        val lengths = chainLengths(draft)
        val chain = BendDevelopmentCalculator.calculateChain(draft)
        if (!chain.valid || chain.flatLengthMm <= 1.0) return fail("Flanschkette, Biegeradius, Biegewinkel und k-Faktor")
        /**
         * terms pairs per bend as used below: first is the radius, second the bend angle in
         * degrees.
         */
        val terms = BendDevelopmentCalculator.bendTerms(draft)
            ?: return fail("Biegeradius und Biegewinkel je Kantung")
        val base = BendDevelopmentCalculator.bendDeductions(draft)
            ?: return fail("Biegeradius und Biegewinkel je Kantung")
        // Positionen aus den Abzügen je Kantung (Winkel/Radius-abhängig).
        val positions = BendDevelopmentCalculator.bendLinePositions(lengths, base)
        val directions = BendRecords.directionsFor(draft, chainBends)
        /**
         * One direction per chain bend is required; "+" later maps to up = true.
         */
        if (directions.size != chainBends) return fail("Biegerichtungen, z. B. +;+ für oben")
        // Die Biegelinien liegen am Biegemittelpunkt; ihr Zuschnitt-Effekt ist die
        // Biegezone α·(r+k·t). Passt eine Flanschlänge nicht dazwischen, scheitert die Kantbarkeit.
        val zones = positions.mapIndexed { i, x ->
            val half = Math.toRadians(terms[i].second) * (terms[i].first + k * t) / 2
            (x - half) to (x + half)
        }
        /**
         * The zero-width spans at 0 and at the flat length let the first and last flange be
         * checked like the inner ones; an overlap of neighbouring spans at index i means flange
         * i+1 is too short.
         */
        val spans = listOf(0.0 to 0.0) + zones + listOf(chain.flatLengthMm to chain.flatLengthMm)
        for (i in 0 until spans.size - 1) {
            if (spans[i + 1].first < spans[i].second - 1e-6) {
                val flange = i + 1
                val len = lengths.getOrNull(i) ?: 0.0
                return fail(
                    "Flansch $flange (${GeometryFormat.mm(len)} mm) ist zu kurz für Biegeradius " +
                        "und Blechdicke — so nicht kantbar",
                )
            }
        }
        var use = blank
        val w = blank.maxX - blank.minX
        val h = blank.maxY - blank.minY
        // Liegt die Abwicklungslänge in x- oder in y-Richtung der Kontur?
        val tol = max(0.3, chain.flatLengthMm * 0.002)
        /**
         * Blanks built from draft data always run the chain along x, so only the width is tested;
         * false there forces the rectangle below.
         */
        var alongIsX: Boolean? = when {
            blank.unfoldFrame -> abs(w - chain.flatLengthMm) <= tol
            abs(w - chain.flatLengthMm) <= tol -> true
            abs(h - chain.flatLengthMm) <= tol -> false
            else -> null
        }
        /**
         * Only DXF contours reach this branch, and only when neither side matches within tol.
         */
        if (alongIsX == null && dxf != null && !blank.unfoldFrame) {
            // Keine Seite passt genau: die nähere Achse nehmen und den k-Faktor aus der DXF-Länge ableiten.
            val dx = abs(w - chain.flatLengthMm)
            val dy = abs(h - chain.flatLengthMm)
            val axisX = dx <= dy
            val off = if (axisX) w - chain.flatLengthMm else h - chain.flatLengthMm
            // Allowed deviation is 3 % with a 1 mm floor; a 200 mm chain against a 203 mm DXF
            // gives off = 3 and limit = 6, so it passes on.
            val limit = max(1.0, chain.flatLengthMm * 0.03)
            if (abs(off) > limit) {
                return fail(
                    "Flanschkette ergibt eine Abwicklung von ${GeometryFormat.mm(chain.flatLengthMm)} mm, " +
                        "die DXF ist ${GeometryFormat.mm(if (axisX) w else h)} mm — " +
                        "Flanschkette, Radius oder k-Faktor prüfen",
                )
            }
            val sumTheta = terms.sumOf { Math.toRadians(it.second) }
            // Development grows by Δk·t·Σθ, so Δk = off/(t·Σθ); with t = 2, two 90° bends (Σθ = π)
            // and off = 0.5 this adds about 0.08 to k.
            val kDrawing = if (sumTheta > 1e-9) k + off / (t * sumTheta) else -1.0
            // The rerun with the derived k is used only if it yields a flat; otherwise the code
            // continues with the entered k and the note below.
            if (kDrawing in 0.05..0.6 && abs(kDrawing - k) > 0.0001) {
                val kStr = "%.4f".format(Locale.ROOT, kDrawing)
                val again = from(draft.copy(kFactor = kStr), geometry)
                if (again.flat != null) {
                    return again.copy(
                        notes = again.notes +
                            "Biegelinien aus der Flanschkette, von der ${if (axisX) "linken" else "unteren"} Kante der DXF gemessen" +
                            ("k-Faktor aus der Länge der DXF: ${"%.3f".format(Locale.GERMANY, kDrawing)} " +
                                "(eingetragen ${"%.3f".format(Locale.GERMANY, k)})"),
                    )
                }
            }
            // Keeping the entered k, the last flange takes up the whole difference off.
            alongIsX = axisX
            notes.add(
                "Biegelinien aus der Flanschkette, von der ${if (axisX) "linken" else "unteren"} " +
                    "Kante der DXF gemessen" +
                    if (abs(off) > 0.05) "; die DXF ist ${GeometryFormat.mm(abs(off))} mm " +
                        "${if (off > 0.0) "länger" else "kürzer"} als die Abwicklung der Kette " +
                        "(letzter Flansch gleicht aus)" else "",
            )
        }
        /**
         * The rectangle is used when no axis was found, or when a draft-built blank does not match
         * along x.
         */
        if (alongIsX == null || blank.unfoldFrame && !alongIsX) {
            // Die Kontur passt nicht zur Flanschkette — Rechteck statt Geister-Kontur.
            if (blank.outer.size >= 3 || blank.outerCircle != null) {
                val measured = if (blank.unfoldFrame) w else max(w, h)
                notes.add(
                    "Außenkontur passt nicht zur Abwicklung " +
                        "(${GeometryFormat.mm(measured)} statt ${GeometryFormat.mm(chain.flatLengthMm)} " +
                        "mm) — Rechteck verwendet",
                )
            }
            // Width prefers the bend length and falls back to the geometry height.
            val width = draft.bendLengthMm.num()?.takeIf { it > 0.0 }
                ?: draft.geometryHeightMm.num()?.takeIf { it > 0.0 }
                ?: return fail("Biegelänge (Kantlänge)")
            // Holes survive only from draft-built blanks, which share the rectangle's origin; DXF
            // holes are dropped because their coordinates need not fit it.
            use = Blank(
                outer = rect(chain.flatLengthMm, width), outerArcs = emptyMap(), outerCircle = null,
                cutouts = emptyList(), cutoutArcs = emptyList(),
                holes = if (blank.unfoldFrame) blank.holes else emptyList(),
                minX = 0.0, minY = 0.0, maxX = chain.flatLengthMm, maxY = width, unfoldFrame = true,
            )
        }
        /**
         * A null axis can remain only after the rectangle replacement, and that rectangle runs
         * along x, so null counts as along x.
         */
        val along = alongIsX != false
        val bends = positions.mapIndexed { i, pos ->
            if (along || use !== blank) {
                // Bend lines run in +y at minX + position; inside angle is 180° minus the bend
                // angle, e.g. 90 for a 90° bend and 150 for a 30° one.
                SheetSolid.Bend(
                    px = use.minX + pos, py = use.minY, dx = 0.0, dy = 1.0,
                    insideDeg = 180.0 - terms[i].second, up = directions[i] == "+",
                    radius = terms[i].first, label = "B${i + 1}",
                )
            } else {
                SheetSolid.Bend(
                    px = use.minX, py = use.minY + pos, dx = 1.0, dy = 0.0,
                    insideDeg = 180.0 - terms[i].second, up = directions[i] == "+",
                    radius = terms[i].first, label = "B${i + 1}",
                )
            }
        }
        return Outcome(use.flat(t, k, bends), null, notes)
    }

    /**
     * The bounding box offsets chain bend positions onto the contour; unfoldFrame marks blanks
     * built from draft data, whose length is along x.
     */
    private class Blank(
        val outer: List<SheetSolid.V2>,
        val outerArcs: Map<Int, SheetSolid.ArcOn>,
        val outerCircle: SheetSolid.Hole?,
        val cutouts: List<List<SheetSolid.V2>>,
        val cutoutArcs: List<Map<Int, SheetSolid.ArcOn>>,
        val holes: List<SheetSolid.Hole>,
        val minX: Double, val minY: Double, val maxX: Double, val maxY: Double,
        val unfoldFrame: Boolean,
    ) {
        /**
         * Arguments are passed by position, so their order must follow Flat's constructor.
         */
        fun flat(t: Double, k: Double, bends: List<SheetSolid.Bend>) =
            SheetSolid.Flat(outer, t, k, cutouts, holes, bends, outerCircle, outerArcs, cutoutArcs)
    }

    /**
     * Abwicklung ohne DXF: eingetragene Außenkontur oder Rechteck aus Flanschkette bzw.
     * Länge×Breite, jeweils mit Bohrungen und Ausschnitten.
     */
    private fun unfoldBlank(
        draft: QuoteDraft,
        geometry: GeometryAnalysis?,
        notes: MutableList<String>,
    ): Blank? {
        // Each feature row is x, y, diameter; zero or negative diameters are dropped and the
        // radius is half the diameter.
        val holes = UnfoldFeatures.holes(draft)
            .filter { it[2] > 0.0 }
            .map { SheetSolid.Hole(it[0], it[1], it[2] / 2.0) }
        val cutouts = cutouts(draft)
        // An entered contour counts only with at least three points; it keeps its own coordinates,
        // so its min values need not be zero.
        val frozen = UnfoldFlanges.parse(draft.outerContourPolyline).map {
            SheetSolid.V2(it.first, it.second)
        }
        if (frozen.size >= 3) {
            // Eingetragene Außenkontur der Abwicklung.
            return Blank(
                outer = frozen,
                outerArcs = emptyMap(),
                outerCircle = null,
                cutouts = cutouts,
                cutoutArcs = cutouts.map { emptyMap() },
                holes = holes,
                minX = frozen.minOf { it.x },
                minY = frozen.minOf { it.y },
                maxX = frozen.maxOf { it.x },
                maxY = frozen.maxOf { it.y },
                unfoldFrame = true,
            )
        }
        val contourW = draft.geometryWidthMm.num()?.takeIf { it > 0.0 }
        val contourH = draft.geometryHeightMm.num()?.takeIf { it > 0.0 }
            ?: draft.bendLengthMm.num()?.takeIf { it > 0.0 }
        val chain = BendDevelopmentCalculator.calculateChain(draft)
        // Length comes from a valid chain first; the entered width is used only without one.
        val w = if (chain.valid && chain.flatLengthMm > 1.0) {
            chain.flatLengthMm
        } else {
            contourW ?: return null
        }
        // Height prefers the bend length; contourH itself falls back to the bend length too.
        val h = draft.bendLengthMm.num()?.takeIf { it > 0.0 }
            ?: contourH
            ?: return null
        // The note flags a rectangle that no valid bend chain backs up.
        if (!chain.valid || chainBendCount(draft) < 1) {
            notes.add(
                "Außenkontur fehlt — Rechteck ${GeometryFormat.mm(w)} × ${GeometryFormat.mm(h)} mm",
            )
        }
        val rect = rect(w, h)
        return Blank(
            outer = rect,
            outerArcs = emptyMap(),
            outerCircle = null,
            cutouts = cutouts,
            cutoutArcs = cutouts.map { emptyMap() },
            holes = holes,
            minX = 0.0,
            minY = 0.0,
            maxX = w,
            maxY = h,
            unfoldFrame = true,
        )
    }

    /**
     * Returns a blocking message or null. It blocks only for PDF display geometry that has no
     * entered contour, no valid chain with bends, and no confirmed width and height.
     */
    private fun displayOnlyBlank(draft: QuoteDraft): String? {
        if (!draft.geometryTrust.equals("PDF_DISPLAY_GEOMETRY", true)) return null
        val contour = UnfoldFlanges.parse(draft.outerContourPolyline).size >= 3
        if (contour) return null
        val chain = BendDevelopmentCalculator.calculateChain(draft)
        if (chain.valid && chain.flatLengthMm > 1.0 && chainBendCount(draft) >= 1) return null
        val sizeConfirmed = draft.confirmedEvidenceKeys.contains("width") &&
            draft.confirmedEvidenceKeys.contains("height")
        if (sizeConfirmed) return null
        val dims = listOf(draft.geometryWidthMm, draft.geometryHeightMm)
            .mapNotNull { it.num() }
            .filter { it > 0.0 }
        // The read size is quoted only when both width and height parse as positive.
        val hint = if (dims.size == 2) " (gelesen ${dims.joinToString(" × ") { GeometryFormat.mm(it) }} mm)" else ""
        return "Außenkontur: die PDF zeigt nur Ansichten$hint — DXF/STEP mitliefern, " +
            "Flanschkette eintragen oder Länge und Breite der Abwicklung bestätigen"
    }

    /** Außenkontur, Ausschnitte und Bohrungen aus den geschlossenen DXF-Konturen. */
    private fun GeometryAnalysis.rawBlank(notes: MutableList<String>): Blank? {
        // A blank needs either an outer polygon or an outer circle; loop notes are added only when
        // one exists.
        val loops = DxfLoops.of(this) ?: return null
        if (loops.outer == null && loops.outerCircle == null) return null
        notes.addAll(loops.notes)
        return Blank(
            outer = loops.outer?.pts ?: emptyList(),
            outerArcs = loops.outer?.arcs ?: emptyMap(),
            outerCircle = loops.outerCircle,
            cutouts = loops.cutouts.map { it.pts },
            cutoutArcs = loops.cutouts.map { it.arcs },
            holes = loops.holes,
            minX = loops.minX, minY = loops.minY, maxX = loops.maxX, maxY = loops.maxY,
            unfoldFrame = false,
        )
    }

// ───────── Biegelinien direkt aus der DXF ─────────

    private data class Line(val a: SheetSolid.V2, val b: SheetSolid.V2, val dir: String)

    /**
     * DXF-Biegelinien-Segmente zu einzelnen Kantungen — kollineare Segmente bilden eine
     * Gruppe. Richtung, Winkel und Radius: aus der DXF, sonst aus dem Draft; die
     * Reihenfolge quer zur Biegekante (Flansch 1 …).
     */
    private fun fromDxfBends(
        draft: QuoteDraft, blank: Blank, segments: List<GeometrySegment>,
        t: Double, k: Double, notes: MutableList<String>,
    ): Outcome? {
        /**
         * Segments of 0.5 mm or shorter are dropped before grouping.
         */
        val lines = segments.map { Line(SheetSolid.V2(it.x1, it.y1), SheetSolid.V2(it.x2, it.y2), it.bendDirection) }
            .filter { (it.b - it.a).len() > 0.5 }
        val groups = mutableListOf<MutableList<Line>>()
        /**
         * Greedy grouping against each group's first line: directions count as parallel when their
         * cross product is below 1e-3 (either sense), and collinear when the new start lies within
         * 0.05 mm of that line.
         */
        for (l in lines) {
            val d = unit(l.b - l.a)
            val hit = groups.firstOrNull { g ->
                val f = g.first()
                val fd = unit(f.b - f.a)
                abs(fd.x * d.y - fd.y * d.x) < 1e-3 && abs((l.a - f.a).x * fd.y - (l.a - f.a).y * fd.x) < 0.05
            }
            (hit ?: mutableListOf<Line>().also { groups.add(it) }).add(l)
        }
        if (groups.isEmpty()) return null
        val dirs = groups.map { unit(it.first().b - it.first().a) }
        /**
         * Parallelism is measured against the first group only.
         */
        val allParallel = dirs.all { abs(it.x * dirs[0].y - it.y * dirs[0].x) < 1e-3 }
        val alongY = { i: Int -> abs(dirs[i].y) >= abs(dirs[i].x) } // Biegelinie eher senkrecht
        /**
         * Mostly vertical lines come first, ordered by midpoint x, then the others ordered by
         * midpoint y; that order numbers the bends B1, B2 and so on.
         */
        val order = groups.indices.sortedWith(
            compareBy({ if (alongY(it)) 0 else 1 }, { mid(groups[it]).let { m -> if (alongY(it)) m.x else m.y } }),
        )
        val n = groups.size
        /**
         * Chain terms and per-bend angles are used only when the chain's bend count equals the
         * group count, and they are indexed in sorted order.
         */
        val chainOk = chainBendCount(draft) == n
        val terms = if (chainOk) BendDevelopmentCalculator.bendTerms(draft) else null
        val rOverride = draft.bendRadiusMm.num()
        val perBend = if (chainOk) List(n) { BendAngles.at(draft, it).takeIf { a -> a > 0.0 } } else emptyList()
        val uniform = draft.bendAngleDeg.num()?.takeIf { it in 1.0..179.0 }
        val perBendDirs = if (allParallel) BendRecords.directionsFor(draft, n) else emptyList()
        val bends = order.mapIndexed { i, gi ->
            val g = groups[gi]
            val d = dirs[gi]
            val qs = g.flatMap { listOf(it.a.dot(d), it.b.dot(d)) }
            val p = g.first().a
            val q0 = p.dot(d)
            val term = terms?.getOrNull(i)
            // Angle priority: chain term converted to an inside angle, then the per-bend value,
            // then a uniform angle between 1° and 179°.
            val inside = term?.let { 180.0 - it.second } ?: perBend.getOrNull(i) ?: uniform
                ?: return fail("Biegewinkel für Biegung ${i + 1}")
            val r = term?.first ?: rOverride
                ?: return fail("Biegeradius")
            // Direction priority: the first explicit +/- on a segment, then draft directions (only
            // when all lines are parallel), then up for a single bend.
            val dir = g.map { it.dir }.firstOrNull { it == "+" || it == "-" }
                ?: perBendDirs.getOrNull(i) ?: (if (n == 1) "+" else null)
                ?: return fail("Biegerichtung (oben/unten) für Biegung ${i + 1}")
            if (allParallel) {
                SheetSolid.Bend(
                    px = p.x, py = p.y, dx = d.x, dy = d.y,
                    insideDeg = inside, up = dir == "+",
                    radius = r, label = "B${i + 1}",
                )
            } else {
                // Nicht parallele Biegelinien: Länge auf die Segmente der Gruppe begrenzen.
                SheetSolid.Bend(
                    px = p.x, py = p.y, dx = d.x, dy = d.y,
                    insideDeg = inside, up = dir == "+",
                    radius = r, lateralFrom = qs.min() - q0 - 0.05, lateralTo = qs.max() - q0 + 0.05,
                    label = "B${i + 1}",
                )
            }
        }
        notes.add("Biegelinien aus der DXF (${bends.size})")
        return Outcome(blank.flat(t, k, bends), null, notes)
    }

    /**
     * Segment lengths are above 0.5 mm, so the division never meets zero length here.
     */
    private fun unit(v: SheetSolid.V2): SheetSolid.V2 = (1.0 / v.len()).let { v * it }
    /**
     * Averages all segment endpoints, two per line.
     */
    private fun mid(lines: List<Line>): SheetSolid.V2 =
        SheetSolid.V2(
            lines.sumOf { it.a.x + it.b.x } / (lines.size * 2),
            lines.sumOf { it.a.y + it.b.y } / (lines.size * 2),
        )

    // ───────── Ausschnitte + Formfeatures ─────────

    /** Schnittkonturen plus Ausklinkungen als Langloch-Umrisse. */
    private fun cutouts(draft: QuoteDraft): List<List<SheetSolid.V2>> {
        // Contours and notches are matched by index; a notch row is x, y, width, height.
        val dxf = UnfoldFeatures.cutContours(draft)
        val out = dxf.map { ring -> ring.map { SheetSolid.V2(it.first, it.second) } }.toMutableList()
        // A notch is skipped when the contour with the same index has three or more points, or
        // when any contour vertex lies inside the notch rectangle widened by 0.5 mm.
        UnfoldFeatures.notches(draft).forEachIndexed { i, n ->
            // Schon durch eine Schnittkontur abgedeckte Ausklinkungen nicht doppelt anlegen.
            val covered = if ((dxf.getOrNull(i)?.size ?: 0) >= 3) true else
                dxf.any { ring -> ring.any { (vx, vy) ->
                    vx >= n[0] - 0.5 && vx <= n[0] + n[2] + 0.5 &&
                        vy >= n[1] - 0.5 && vy <= n[1] + n[3] + 0.5
                } }
            if (covered) return@forEachIndexed
            val seg = stadium(n[0], n[1], n[2], n[3])
            if (seg.size >= 3) out.add(seg)
        }
        return out
    }

    /** Langloch-Umriss mit Halbkreis-Enden (Pille); kreisrund bei Quadrat; leer bei zu schmal. */
    private fun stadium(x: Double, y: Double, w: Double, h: Double): List<SheetSolid.V2> {
        // The cap radius is half the shorter side; below 0.2 mm no outline is produced.
        val r = minOf(w, h) / 2.0
        if (r < 0.2) return emptyList()
        val ring = ArrayList<SheetSolid.V2>()
        val seg = 16
        // Sides within 0.4 mm of each other give a 32-point circle around the centre.
        if (max(w, h) <= min(w, h) + 0.4) {
            repeat(32) { i ->
                val a = i * Math.PI * 2 / 32
                ring.add(SheetSolid.V2(x + w / 2 + cos(a) * r, y + h / 2 + sin(a) * r))
            }
        } else if (w >= h) {
            // For a horizontal slot the right cap sweeps −90° to 90° and the left cap 90° to 270°,
            // 17 points each; joining the caps gives the straight edges.
            val cx0 = x + r; val cx1 = x + w - r; val cy = y + r
            for (i in 0..seg) { val a = -Math.PI / 2 + Math.PI * i / seg; ring.add(SheetSolid.V2(cx1 + cos(a) * r, cy + sin(a) * r)) }
            for (i in 0..seg) { val a = Math.PI / 2 + Math.PI * i / seg; ring.add(SheetSolid.V2(cx0 + cos(a) * r, cy + sin(a) * r)) }
        } else {
            // For a vertical slot the top cap sweeps 0° to 180° and the bottom cap 180° to 360°.
            val cy0 = y + r; val cy1 = y + h - r; val cxc = x + r
            for (i in 0..seg) { val a = Math.PI * i / seg; ring.add(SheetSolid.V2(cxc + cos(a) * r, cy1 + sin(a) * r)) }
            for (i in 0..seg) { val a = Math.PI + Math.PI * i / seg; ring.add(SheetSolid.V2(cxc + cos(a) * r, cy0 + sin(a) * r)) }
        }
        return ring
    }

    // ───────── Hilfen ─────────

    private fun chainLengths(draft: QuoteDraft): List<Double> =
        draft.flangeChainMm.split(';').mapNotNull { it.num() }.filter { it > 0.0 }

    /**
     * n lengths give n−1 bends only if the detected bend lines equal n−1; "20;30;50" with two
     * detected gives 2, and any mismatch gives 0.
     */
    private fun chainBendCount(draft: QuoteDraft): Int =
        chainLengths(draft).size.let { if (it >= 2 && draft.detectedBendLines == it - 1) it - 1 else 0 }

    private fun rect(w: Double, h: Double) = listOf(
        SheetSolid.V2(0.0, 0.0), SheetSolid.V2(w, 0.0),
        SheetSolid.V2(w, h), SheetSolid.V2(0.0, h),
    )

    /**
     * Trims and converts a comma to a decimal point, so "1,5" parses as 1.5.
     */
    private fun String.num(): Double? = trim().replace(',', '.').toDoubleOrNull()
    /**
     * Failure outcomes carry no notes, so any notes gathered so far are discarded.
     */
    private fun fail(what: String) = Outcome(null, what, emptyList())
}
