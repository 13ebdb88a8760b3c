package com.selnotra.app.data

import com.selnotra.app.domain.CadAci
import com.selnotra.app.domain.GeometryCircle
import com.selnotra.app.domain.GeometrySegment
import java.util.SortedMap
import kotlin.jvm.internal.Ref

class DxfAnalyzer {

    /** Gaya entitas: (lapis, warna, gravur); `null` = entitas dilewati
     *  (tak tampak, lapisnya mati, atau pilihan "X"). */
    private fun styleOf(
        invisibleEntities: Ref.IntRef,
        entityLineType: Ref.ObjectRef<String>,
        entityDash: Ref.ObjectRef<List<Double>>,
        layerOff: Set<String>,
        hiddenEntities: Ref.IntRef,
        hiddenByLayer: SortedMap<String, Int>,
        dashPhase: Ref.DoubleRef,
        globalLineTypeScale: Double,
        choices: Map<String, String>,
        doubtLayers: Set<String>,
        leftOut: Ref.IntRef,
        curveLineTypes: ArrayList<String>,
        exactCurves: MutableList<Pair<CutTopology.Curve, Boolean>>,
        inherit: Ref.ObjectRef<Inherit?>,
        layerLineType: Map<String, String>,
        lineTypeDashes: Map<String, Int>,
        dashedNames: List<String>,
        lineTypePatterns: Map<String, List<Double>>,
        unitScale: Double,
        layerTrueColor: Map<String, Int>,
        layerAci: Map<String, Int>,
        rec: Rec,
    ): Triple<String, Int, Boolean>? {
        // Runs before any early return, so the previous entity is closed even when this record is
        // skipped.
        closeEntity(curveLineTypes, exactCurves, entityLineType)
        val layer = layerOf(inherit, rec)
        // Kode grup 60 = 1: entitas tak tampak.
        if (rec.i(60) == 1) {
            invisibleEntities.element++
            entityLineType.element = ""
            // Cleared so a skipped entity leaves no pattern for lines added after it.
            entityDash.element = emptyList()
            return null
        }
        // Lapis mati: entitas dihitung per lapis lalu dilewati.
        if (layer in layerOff) {
            hiddenEntities.element++
            hiddenByLayer.merge(layer, 1, Int::plus)
            entityLineType.element = ""
            entityDash.element = emptyList() // dash-nya tak dibawa entitas yang ditampik
            return null
        }
        // Linetype hanya dipakai kalau putus-putus; skala pola = skala global
        // dikali kode grup 48 (kalau positif).
        entityLineType.element = lineTypeOf(layerLineType, inherit, rec, layer)
            ?.takeIf { dashed(lineTypeDashes, dashedNames, it) }.orEmpty()
        // Phase restarts at zero for each entity, so a pattern never continues from the previous
        // one.
        dashPhase.element = 0.0
        entityDash.element = if (entityLineType.element.isBlank()) {
            emptyList()
        } else {
            // A zero, negative or missing group 48 counts as 1. For example, global scale 2 with
            // group 48 of 0.5 gives 1.0, while group 48 of 0 gives 2.0.
            dashPattern(
                lineTypePatterns,
                unitScale,
                entityLineType.element,
                globalLineTypeScale * (rec.d(48)?.takeIf { it > 0.0 } ?: 1.0),
            )
        }
        val role = CadAci.layerRole(layer)
        // Lapis bantu, kantong, gravur dan profil fitur bukan garis potong.
        val mayTurnPath = !(CadAci.isAid(layer) || role == "Kantung" ||
            role == "Gravur" || CadAci.isFeatureProfileLayer(layer))
        val dash = entityLineType.element
        // Pilihan pengguna: LINETYPE untuk garis putus-putus di lapis potong,
        // kalau tak ada, LAYERS untuk lapis yang diragukan.
        val dashChoice = if (dash.isNotBlank() && mayTurnPath) choices["LINETYPE"] else null
        val layerChoice = if (layer in doubtLayers) choices["LAYERS"] else null
        // The linetype choice wins. The layer choice is used only when there is no linetype
        // choice.
        val choice = dashChoice ?: layerChoice
        // "X" = entitas ditinggalkan.
        if (choice == "X") {
            leftOut.element++
            entityLineType.element = ""
            return null
        }
        // Gravur kalau lapisnya gravur atau pilihannya "E".
        return Triple(layer, colorOf(inherit, layerTrueColor, layerAci, rec, layer),
            CadAci.isEngrave(layer) || choice == "E")
    }

    /**
     * Tambah satu segmen dan perluas batas gambar. Koordinat diubah ke mm
     * kecuali [alreadyMm]; [countBend] menentukan apakah garis di lapis tekuk
     * ikut dihitung sebagai tekukan.
     */
    private fun addLine(
        bends: Ref.IntRef,
        segments: MutableList<GeometrySegment>,
        entityDash: Ref.ObjectRef<List<Double>>,
        dashPhase: Ref.DoubleRef,
        unitScale: Double,
        minX: Ref.DoubleRef,
        maxX: Ref.DoubleRef,
        minY: Ref.DoubleRef,
        maxY: Ref.DoubleRef,
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
        layer: String,
        color: Int,
        engrave: Boolean = false,
        countBend: Boolean = true,
        alreadyMm: Boolean = false,
    ) {
        val ax: Double
        val ay: Double
        val bx: Double
        val by: Double
        if (alreadyMm) {
            ax = x1
            ay = y1
            bx = x2
            by = y2
        } else {
            ax = sx(unitScale, x1)
            ay = sx(unitScale, y1)
            bx = sx(unitScale, x2)
            by = sx(unitScale, y2)
        }
        // Gravur juga ikut batas gambar.
        point(minX, maxX, minY, maxY, ax, ay)
        point(minX, maxX, minY, maxY, bx, by)
        // Garis tekuk: bukan gravur dan nama lapisnya memuat BEND, BIEG atau KANT.
        val folds = !engrave && (
            layer.contains("BEND") ||
                layer.contains("BIEG") ||
                layer.contains("KANT")
            )
        val dir = BendNotes.directionOfLayer(layer)
        // Polyline pieces pass countBend = false because addPolyline already counts the whole
        // polyline as one bend.
        if (folds && countBend) {
            bends.element += 1
        }
        segments.add(GeometrySegment(ax, ay, bx, by, folds, dir, layer, color, engrave, entityDash.element, dashPhase.element))
        // Fase pola putus-putus berlanjut sepanjang garis.
        if (entityDash.element.isNotEmpty()) {
            // The phase grows by the mm length of each piece, so consecutive pieces of one entity
            // share a continuous pattern.
            dashPhase.element += Math.hypot(bx - ax, by - ay)
        }
    }

    /** Tambah polyline: titik ke mm, lubang dari polyline tertutup, lalu tiap
     *  ruas sebagai garis lurus atau busur (bulge). */
    private fun addPolyline(
        contours: Ref.IntRef,
        bends: Ref.IntRef,
        unitScale: Double,
        minX: Ref.DoubleRef,
        maxX: Ref.DoubleRef,
        minY: Ref.DoubleRef,
        maxY: Ref.DoubleRef,
        circles: MutableList<GeometryCircle>,
        holes: Ref.IntRef,
        entityDash: Ref.ObjectRef<List<Double>>,
        dashPhase: Ref.DoubleRef,
        exactCurves: MutableList<Pair<CutTopology.Curve, Boolean>>,
        segments: MutableList<GeometrySegment>,
        vertices: List<Pair<Double, Double>>,
        closed: Boolean,
        layer: String,
        color: Int,
        engrave: Boolean,
        bulges: List<Double> = emptyList(),
    ) {
        // Returns before bounds or counters change.
        if (vertices.isEmpty()) return
        val mmVerts = vertices.map { sx(unitScale, it.first) to sx(unitScale, it.second) }
        for (it in mmVerts) point(minX, maxX, minY, maxY, it.first, it.second)
        // Polyline tertutup yang berupa lingkaran dicatat sebagai lubang.
        if (closed) {
            CadHoles.fromClosedPolyline(mmVerts, bulges, layer, color, engrave)?.let { hole ->
                circles.add(hole)
                // An engraved hole is still drawn and widens the bounds, but it is not counted as
                // a hole.
                if (!engrave) holes.element += 1
                // The hole's bounding box is added because a bulged outline can reach past its
                // vertices.
                point(minX, maxX, minY, maxY, hole.centerX - hole.radius, hole.centerY - hole.radius)
                point(minX, maxX, minY, maxY, hole.centerX + hole.radius, hole.centerY + hole.radius)
            }
        }
        if (closed && !engrave) {
            contours.element += 1
        }
        if (!engrave && (layer.contains("BEND") || layer.contains("BIEG") || layer.contains("KANT"))) {
            bends.element += 1
        }
        // Ruas: tertutup = semua indeks (ruas terakhir kembali ke titik awal),
        // terbuka = n-1 ruas.
        val links = if (closed && mmVerts.size >= 2) mmVerts.indices.toList()
                    else (0 until mmVerts.size - 1).toList()
        // Panjang total (busur dihitung panjang busurnya) untuk menyesuaikan
        // pola putus-putus.
        val total = links.sumOf { i ->
            val a = mmVerts[i]
            // The modulo sends the last link of a closed polyline back to vertex 0.
            val b = mmVerts[(i + 1) % mmVerts.size]
            // Missing bulge entries mean a straight link.
            val b2 = bulges.getOrElse(i) { 0.0 }
            val chordII = Math.hypot(b.first - a.first, b.second - a.second)
            if (Math.abs(b2) < 1e-9 || chordII < 1e-9) chordII
            else {
                // For bulge 1 on a 10 mm chord, sweep = π and radius = 10 / (2 sin(π/2)) = 5, so
                // the length is 5π ≈ 15.71.
                val sweep = 4.0 * Math.atan(Math.abs(b2))
                chordII / (2.0 * Math.sin(sweep / 2.0)) * sweep
            }
        }
        // The total is measured before any piece is added so the pattern can be fitted to the
        // whole polyline.
        fitDash(entityDash, dashPhase, total)
        for (i in links) {
            val a = mmVerts[i]
            val b = mmVerts[(i + 1) % mmVerts.size]
            val b2 = bulges.getOrElse(i) { 0.0 }
            val chord = Math.hypot(b.first - a.first, b.second - a.second)
            // A near-zero bulge is drawn straight, which keeps k = (1 - b²)/(4b) from dividing by
            // almost zero.
            if (Math.abs(b2) < 1e-9 || chord < 1e-9) {
                // alreadyMm = true because mmVerts are already scaled, so they are not scaled
                // twice.
                addLine(bends, segments, entityDash, dashPhase, unitScale, minX, maxX, minY, maxY, a.first, a.second, b.first, b.second, layer, color, engrave, countBend = false, alreadyMm = true)
                // Zero-length links still add a segment but no exact curve.
                if (chord >= 1e-9) exactCurves.add(CutTopology.Line(a.first, a.second, b.first, b.second, layer) to engrave)
                continue
            }
            // Pusat busur dari bulge: k = (1 - b²) / (4b).
            val k = (1 - b2 * b2) / (4 * b2)
            val cx = (a.first + b.first) / 2.0 - (b.second - a.second) * k
            val cy = (a.second + b.second) / 2.0 + (b.first - a.first) * k
            val r = Math.hypot(a.first - cx, a.second - cy)
            val sa = Math.toDegrees(Math.atan2(a.second - cy, a.first - cx))
            val sb = Math.toDegrees(Math.atan2(b.second - cy, b.first - cx))
            val positive = b2 > 0
            // Bulge negatif: sudut ditukar dan titik busurnya dibalik.
            val icd = if (positive) CutTopology.Arc(cx, cy, r, sa, sb, layer) else CutTopology.Arc(cx, cy, r, sb, sa, layer)
            exactCurves.add(icd to engrave)
            // For a negative bulge the points are reversed to undo the angle swap in the segment
            // order.
            val pts = CutTopology.arcPoints(icd).let { if (positive) it else it.asReversed() }
            for ((p0, p1) in pts.zipWithNext()) {
                addLine(bends, segments, entityDash, dashPhase, unitScale, minX, maxX, minY, maxY, p0.x, p0.y, p1.x, p1.y, layer, color, engrave, countBend = false, alreadyMm = true)
            }
        }
    }
}
