package com.selnotra.app.domain

import com.selnotra.app.data.UnfoldFeatures
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object BendSolidBuilder {

    fun build(
        draft: QuoteDraft,
        sequence: List<BendSequenceStep>,
        operations: Int,
        machine: MachineProfile? = null,
        highlightFeature: Int? = null,
    ): BendSolid {
        // Number of applied steps, clamped to 0..sequence.size. For example, 7 operations with 5
        // steps gives 5.
        val percent = operations.coerceIn(0, sequence.size)
        // Takes the first value above 1 mm: the typed width (a comma counts as the decimal point),
        // then the flat chain length, then 100 mm.
        val width = listOf(
            draft.geometryWidthMm.replace(',', '.').toDoubleOrNull(),
            BendDevelopmentCalculator.calculateChain(draft).flatLengthMm,
        ).firstOrNull { it != null && it > 1.0 } ?: 100.0
        val profile0 = FoldedProfileChecker.profileAfterOperations(draft, sequence, percent)
        // Liefert der Schritt kein Profil, das Profil der Ausgangslage nehmen.
        val centerline = if (profile0.size >= 2) profile0 else
            if (percent > 0) FoldedProfileChecker.profileAfterOperations(draft, sequence, 0) else profile0
        // Without a usable centerline, a straight strip of that width lying on y = 0 is used.
        val chainKnown = centerline.size >= 2
        val points = if (chainKnown) centerline else listOf(0.0 to 0.0, width to 0.0)
        // The last applied step. With percent 0 the index is -1, so this is null.
        val activeStep = sequence.getOrNull(percent - 1)
        // Fehlende/ungueltige Staerke = 0, sonst auf 0,4..30 mm begrenzt.
        val strength = draft.thicknessMm.replace(',', '.').toDoubleOrNull()
            ?.takeIf { it > 0.0 }?.coerceIn(0.4, 30.0) ?: 0.0
        // Extrusionsbreite quer zum Profil.
        val extrusionWidth = solidExtrusionWidthMm(draft)
        // Ohne Mittellinie: Solid ohne Flaechen.
        if (points.size < 2) {
            return BendSolid(emptyList(), points, percent, sequence.size, activeStep?.bendNumber,
                activeStep?.direction.orEmpty(), extrusionWidth, strength, 0.0)
        }
        val half = strength / 2.0
        // An unreadable radius falls back to the thickness. The result is at least 0.4 mm, even
        // when the thickness is 0.
        val bendR = (draft.bendRadiusMm.replace(',', '.').toDoubleOrNull() ?: strength).coerceAtLeast(0.4)
        val bent = sequence.take(percent).map { it.bendNumber }.toSet()

        // Aussenkontur der Abwicklung.
        val outer = UnfoldFeatures.outerContour(draft)
        // Flach, wenn alle Punkte der Mittellinie auf der Hoehe des ersten liegen.
        val flat = points.all { pt -> abs(pt.second - points.first().second) < 0.05 }

        // Flacher Rohling mit Kontur: Kontur extrudieren, sonst Band entlang der Mittellinie.
        val faces = mutableListOf<BendFace>()
        // Needs at least three contour points. This must stay in step with decalFlatOnly, or the
        // decals would sit on a bent body.
        if (outer.size >= 3 && (percent == 0 || flat)) {
            faces += extrudeOuterContour(outer, half)
            // Weitere Umrisse ebenso extrudieren.
            for (ring in UnfoldFeatures.extraOutlines(draft)) {
                faces += extrudeOuterContour(ring, half)
            }
        } else {
        // Band entlang der Mittellinie; Biegezonen als Bogen verdichtet.
        val coloredPoints = densify(points, bent, bendR + half)
        // The radius passed in is the bend radius plus half the thickness.
        coloredPoints.zipWithNext().forEachIndexed { index, (first, second) ->
            val miterStep = index
            val rawdx = second.x - first.x; val rawdy = second.y - first.y
            // The floor prevents division by zero when two points coincide. The normal is then
            // near zero.
            val rawLen = kotlin.math.hypot(rawdx, rawdy).coerceAtLeast(0.0001)
            // Einheits-Normale quer zur Laengsrichtung (+Staerke/2 eine Seite, -.. die andere).
            val nx = -rawdy / rawLen; val ny = rawdx / rawLen
            val bendSegment = first.bend || second.bend
            // Bend points take precedence: the first point's number is used if it lies in a bend,
            // otherwise the second's.
            val bendNumber = if (first.bend) first.number else second.number
            val active = bendSegment && activeStep?.bendNumber == bendNumber
            // Bend segments use bendNumber - 1 and straight segments use the point's number. Both
            // are floored at 0.
            val materialIndex = if (bendSegment) (bendNumber - 1).coerceAtLeast(0) else first.number.coerceAtLeast(0)
            // Arc length is measured on the undensified points, which is the axis the contour span
            // is queried along.
            val u0 = arcLengthAt(points, first.x, first.y)
            val u1 = arcLengthAt(points, second.x, second.y)
            // Querspanne der Aussenkontur an beiden Enden des Abschnitts.
            val rawdx1 = acrossSpanAt(outer, u0, extrusionWidth)
            val (v0lo, v0hi) = rawdx1
            val rawdx2 = acrossSpanAt(outer, u1, extrusionWidth)
            val (v1lo, v1hi) = rawdx2
            // Acht Ecken: aussen (+half) und innen (-half), je an beiden Querspannen-Grenzen.
            val oben0 = Vec3(first.x + nx * half, first.y + ny * half, v0lo)
            val oben1 = Vec3(second.x + nx * half, second.y + ny * half, v1lo)
            val niedrig1 = Vec3(second.x + nx * half, second.y + ny * half, v1hi)
            val niedrig0 = Vec3(first.x + nx * half, first.y + ny * half, v0hi)
            val innen0o = Vec3(first.x - nx * half, first.y - ny * half, v0lo)
            val innen1o = Vec3(second.x - nx * half, second.y - ny * half, v1lo)
            val innen1u = Vec3(second.x - nx * half, second.y - ny * half, v1hi)
            val innen0u = Vec3(first.x - nx * half, first.y - ny * half, v0hi)
            // Mantelflaechen des Abschnitts.
            faces += BendFace(oben0, oben1, niedrig1, niedrig0, materialIndex, active, isBend = bendSegment)
            faces += BendFace(innen0o, innen0u, innen1u, innen1o, materialIndex, active, isBend = bendSegment)
            faces += BendFace(oben0, innen0o, innen1o, oben1, materialIndex, active, isBend = bendSegment)
            faces += BendFace(niedrig0, niedrig1, innen1u, innen0u, materialIndex, active, isBend = bendSegment)
            // End-Deckel nur an den echten Ring-Enden.
            if (miterStep == 0) faces += BendFace(oben0, niedrig0, innen0u, innen0o, materialIndex, false)
            // lastIndex - 1 is the index of the final point pair, so only the far end gets a cap.
            if (miterStep == coloredPoints.lastIndex - 1) faces += BendFace(oben1, innen1o, innen1u, niedrig1, materialIndex, false)
        }
        }
        // Hoehe des Profils aus der Mittellinie.
        val bodySpan = points.maxOf { pt -> pt.second } - points.minOf { pt -> pt.second }
        val totalHeight = bodySpan.coerceAtLeast(0.0)
        addCutouts(faces, draft, points, extrusionWidth, half, highlightFeature)
        val holeCylinders = profileHoles(draft, points, extrusionWidth, half)
        val armSlots = profileSlots(draft, points, extrusionWidth, half)
        val labels = mutableListOf<BendLabel>()
        if (activeStep != null) {
            // The label is anchored at points[bendNumber]. If that index does not exist, no label
            // is made.
            val atA = points.getOrNull(activeStep.bendNumber)
            if (atA != null) {
                // BendAngles takes a zero-based index.
                val activeBendAngle = BendAngles.at(draft, activeStep.bendNumber - 1)
                labels += BendLabel("K${activeStep.bendNumber}  ${GeometryFormat.mm(activeBendAngle)}°", Vec3(atA.first, atA.second, -8.0), true)
            }
        }
        // Biegelinien nur, wenn die Mittellinie Punkte fuer alle Schritte hat.
        val curveOk = chainKnown && points.size >= sequence.size + 2
        val curves = if (!curveOk) emptyList() else sequence.mapNotNull { st ->
            points.getOrNull(st.bendNumber)?.let { p -> BendLine3D(Vec3(p.first, p.second, 0.0), Vec3(p.first, p.second, extrusionWidth), st.bendNumber, st.operation) }
        }
        // Schnitte, Inseln und Markierungen liegen nur auf dem flachen Rohling.
        val decalFlatOnly = outer.size >= 3 && (percent == 0 || flat)
        val openCuts = onTop(decalFlatOnly, half, UnfoldFeatures.openCuts(draft))
        val islandShells = onTop(decalFlatOnly, half, UnfoldFeatures.islands(draft))
        val markLines = onTop(decalFlatOnly, half, UnfoldFeatures.markLines(draft))
        // Beschriftung auf der Deckseite, nur im flachen Rohling.
        val textGlyphs = if (!decalFlatOnly) emptyList() else UnfoldFeatures.textMarks(draft).map { (numbers, text) ->
            val rotation = Math.toRadians(numbers[3])
            BendTextMark(text, Vec3(numbers[0], half, numbers[1]), Vec3(cos(rotation), 0.0, sin(rotation)), numbers[2],
                numbers[4].toInt())
        }
        return BendSolid(faces, points, percent, sequence.size, activeStep?.bendNumber,
            activeStep?.direction.orEmpty(), extrusionWidth, strength, totalHeight, labels, holes = holeCylinders,
            slots = armSlots, bendLines = curves, cutLines = openCuts, islands = islandShells, markLines = markLines,
            textMarks = textGlyphs)
    }

    /**
     * Extrudiert die Aussenkontur um ±half zu Deckflaeche, Bodenflaeche und einer
     * Seitenflaeche je Konturkante.
     */
    private fun extrudeOuterContour(poly: List<Pair<Double, Double>>, half: Double): List<BendFace> {
        val top = poly.map { pt -> Vec3(pt.first, half, pt.second) }
        val bot = poly.map { pt -> Vec3(pt.first, -half, pt.second) }
        val polyFaces = mutableListOf<BendFace>()
        // Deck- und Bodenflaeche; die Bodenflaeche mit umgekehrter Punktfolge.
        polyFaces += BendFace(top[0], top[1], top[minOf(2, top.lastIndex)], top[minOf(3, top.lastIndex)], 0, false, ring = top)
        // The reversed order makes the bottom face point the opposite way.
        polyFaces += BendFace(bot[0], bot[minOf(3, bot.lastIndex)], bot[minOf(2, bot.lastIndex)], bot[1], 0, false, ring = bot.asReversed())
        // Seiten: jede Konturkante als Quad.
        for (i in poly.indices) {
            // Wraps to 0 so the closing edge from the last point back to the first is included.
            val j = (i + 1) % poly.size
            polyFaces += BendFace(top[i], top[j], bot[j], bot[i], 0, false)
        }
        return polyFaces
    }

    /**
     * Querspanne (min, max) der Aussenkontur an der Laengsposition [along]. Liegt along auf
     * einer senkrechten Kante, zaehlen beide Endpunkte. Ohne Kontur oder mit weniger als zwei
     * Schnittpunkten: 0..width.
     */
    private fun acrossSpanAt(
        outer: List<Pair<Double, Double>>,
        along: Double,
        width: Double,
    ): Pair<Double, Double> {
        if (outer.size < 3) return 0.0 to width
        val hits = mutableListOf<Double>()
        for (i in outer.indices) {
            val a = outer[i]; val b = outer[(i + 1) % outer.size]
            val da = a.first; val db = b.first
            // Edges with constant along have no t. Both endpoints count if along is within 0.05
            // mm.
            if (abs(db - da) < 1e-9) {
                if (abs(along - da) < 0.05) { hits += a.second; hits += b.second }
                continue
            }
            val t = (along - da) / (db - da)
            // The ends are inclusive, so a shared vertex may be hit twice. This does not change
            // min or max.
            if (t >= 0.0 && t <= 1.0) hits += a.second + t * (b.second - a.second)
        }
        // A single hit gives no span, so the full width is used.
        if (hits.size < 2) return 0.0 to width
        return hits.minOrNull()!! to hits.maxOrNull()!!
    }

}
