package com.selnotra.app.data

import com.selnotra.app.domain.CadAci
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin

object DxfAnalyzer {

    /** DXFテキスト（MTEXT/TEXT）から書式コードを除去して読める文字列にする */
    internal fun plainText(raw: String): String = raw
        .replace(Regex("""\\[Pp]"""), " ")
        .replace(Regex("""\\[A-Za-z][^;\\{}]*;"""), "")
        .replace(Regex("""\\[A-Za-z~]"""), " ")
        .replace("{", "").replace("}", "")
        .replace(Regex("""%%[cC]"""), "Ø")
        .replace(Regex("""%%[dD]"""), "°")
        .replace(Regex("""%%[pP]"""), "±")
        .replace(Regex("""\s+"""), " ")
        .trim()

    private fun blockNamed(blocks: Map<String, List<Rec>>, name: String): List<Rec> {
        val n = name.trim()
        if (n.isEmpty()) return emptyList()
        // An exact name wins over a case-insensitive match. A blank name finds nothing.
        return blocks[n] ?: blocks.entries.firstOrNull { it.key.equals(n, ignoreCase = true) }?.value ?: emptyList()
    }

    // DXFの $INSUNITS をmm換算係数へ。該当しなければ $MEASUREMENT=1 のとき1、それ以外はnull
    private fun unitScaleToMm(pairs: List<Pair<Int, String>>): Double? =
        when (unitScaleToMmHeader(pairs, "\$INSUNITS")) {
            1 -> 25.4                       // inches
            2 -> 304.8                      // feet
            4 -> 1.0                        // millimeters
            5 -> 10.0                       // centimeters
            6 -> 1000.0                     // meters
            9 -> 0.0254                     // mils
            10 -> 914.4                     // yards
            13 -> 0.001                     // micrometers
            14 -> 100.0                     // decimeters
            else -> if (unitScaleToMmHeader(pairs, "\$MEASUREMENT") == 1) 1.0 else null
        }

    private fun blockBaseNamed(bases: Map<String, Pair<Double, Double>>, name: String): Pair<Double, Double> {
        val n = name.trim()
        return bases[n] ?: bases.entries.firstOrNull { it.key.equals(n, ignoreCase = true) }?.value ?: (0.0 to 0.0)
    }

    /** モデルスペースのブロック（*Model_Space 相当）の要素を返す */
    private fun modelSpace(blocks: Map<String, List<Rec>>): List<Rec> {
        for (cand in listOf("*Model_Space", "*MODEL_SPACE", "MODEL_SPACE", "*Model_space")) {
            blockNamed(blocks, cand).takeIf { it.isNotEmpty() }?.let { return it }
        }
        // どれにも当たらなければ名前に MODEL_SPACE を含むブロックで代用する
        blocks.entries.firstOrNull { it.key.contains("MODEL_SPACE", ignoreCase = true) }?.let { return it.value }
        return emptyList()
    }

    private fun filledAreaPeek(f: List<Pair<Int, String>>, i: Ref.IntRef): Int? =
        f.getOrNull(i.element)?.first

    private fun filledAreaTake(f: List<Pair<Int, String>>, i: Ref.IntRef, code: Int): Double? {
        if (filledAreaPeek(f, i) != code) return null
        // Accepts a comma as the decimal mark. The index advances only when the group code
        // matches.
        return f[i.element++].second.trim().replace(',', '.').toDoubleOrNull()
    }

    // 円弧を折れ線にしてリングへ足し、弦と弧の間（弓形）の面積を符号付きで segments に加える
    private fun filledAreaArc(
        segments: Ref.DoubleRef,
        ring: ArrayList<Pair<Double, Double>>,
        cx: Double,
        cy: Double,
        r: Double,
        fromDeg: Double,
        sweepDeg: Double,
    ) {
        val pts = arcRing(cx, cy, r, fromDeg, sweepDeg)
        val dTheta = Math.toRadians(abs(sweepDeg)) / (pts.size - 1)
        val sign = if (sweepDeg >= 0.0) 1.0 else -1.0
        // Each of the pts.size - 1 chords leaves a circular segment of area r²/2·(dθ − sin dθ).
        // For example, r = 10 with a 90° sweep split into 2 chords gives dθ ≈ 0.785 and adds about
        // 2 × 50 × 0.078 ≈ 7.8. A clockwise (negative) sweep subtracts it.
        segments.element += sign * (pts.size - 1) * r * r / 2.0 * (dTheta - sin(dTheta))
        // The end point is dropped so the next piece, which starts there, does not repeat it in
        // the ring.
        ring.addAll(pts.dropLast(1))
    }

    private fun analyzeOnceSx(
        unitScale: Double,
        v: Double,
    ): Double = if (unitScale == 1.0) v else v * unitScale

    private fun analyzeOnceDashed(lineTypeDashes: Map<String, Int>, dashedNames: List<String>, lineType: String): Boolean {
        if (lineType.isBlank() || lineType == "BYLAYER" || lineType == "BYBLOCK") return false
        return if (lineTypeDashes.containsKey(lineType)) {
            (lineTypeDashes.getValue(lineType) > 0)
        } else {
            // A line type missing from the table counts as dashed when its name contains any
            // listed word.
            dashedNames.any { lineType.contains(it) }
        }
    }

    private fun analyzeOnceLayerColor(layerTrueColor: Map<String, Int>, layerAci: Map<String, Int>, layer: String): Int {
        val tc = layerTrueColor[layer]
        // Only the low 24 bits of the true color are kept, and alpha is forced opaque.
        if (tc != null) return CadAci.display((0xFF000000).toInt() or (tc and 0xFFFFFF))
        return CadAci.argb(layerAci[layer] ?: 7)
    }

    private fun analyzeOncePoint(
        minX: Ref.DoubleRef,
        maxX: Ref.DoubleRef,
        minY: Ref.DoubleRef,
        maxY: Ref.DoubleRef,
        x: Double,
        y: Double,
    ) {
        minX.element = minOf(minX.element, x); maxX.element = maxOf(maxX.element, x)
        minY.element = minOf(minY.element, y); maxY.element = maxOf(maxY.element, y)
    }

    private fun analyzeOnceCloseEntity(
        curveLineTypes: ArrayList<String>,
        exactCurves: List<Pair<CutTopology.Curve, Boolean>>,
        entityLineType: Ref.ObjectRef<String>,
    ) {
        // Pads the list so every exact curve added for this entity gets its line type.
        while (curveLineTypes.size < exactCurves.size) curveLineTypes.add(entityLineType.element)
    }

    private fun analyzeOnceLayerOf(inherit: Ref.ObjectRef<Inherit?>, rec: Rec): String =
        rec.layer.ifBlank { "0" }.let { layer ->
            if (layer == "0") inherit.element?.layer ?: layer else layer
        }

    private fun analyzeOnceLineTypeOf(layerLineType: Map<String, String>, inherit: Ref.ObjectRef<Inherit?>, rec: Rec, layer: String): String {
        val own = rec.s(6).uppercase()
        return when {
            own.isBlank() || own == "BYLAYER" -> layerLineType[layer] ?: ""
            own == "BYBLOCK" -> inherit.element?.lineType ?: ""
            else -> own
        }
    }

    private fun analyzeOnceColorOf(
        inherit: Ref.ObjectRef<Inherit?>,
        layerTrueColor: Map<String, Int>,
        layerAci: Map<String, Int>,
        rec: Rec,
        layer: String,
    ): Int {
        val tc = rec.i(420)
        // A missing or unreadable 62 counts as 256 (BYLAYER). A negative ACI uses its absolute
        // value.
        val aci = rec.s(62).trim().toIntOrNull() ?: 256
        return when {
            tc > 0 -> CadAci.display((0xFF000000).toInt() or (tc and 0xFFFFFF))
            aci == 0 -> inherit.element?.color ?: CadAci.argb(7)   // BYBLOCK
            aci == 256 -> analyzeOnceLayerColor(layerTrueColor, layerAci, layer)     // BYLAYER
            else -> CadAci.argb(abs(aci))
        }
    }

    private fun analyzeOnceOcsOf(rec: Rec): Xform {
        val az = rec.d(210) ?: 0.0
        val ax = rec.d(220) ?: 0.0
        val ay = rec.d(230) ?: 1.0
        val angle = rec.d(38) ?: rec.d(30) ?: 0.0
        return Xform.ocs(az, ax, ay, angle)
    }

    // 同符号の要素を結合し、線分から始まるよう回してmm換算する。使えるパターンがなければ既定の 6/3
    private fun analyzeOnceDashPattern(lineTypePatterns: Map<String, List<Double>>, unitScale: Double, lineType: String, scale: Double): List<Double> {
        val joined = lineTypePatterns[lineType].orEmpty()
            .fold(ArrayList<Double>()) { acc, v ->
                if (acc.isNotEmpty() && (acc.last() < 0) == (v < 0)) {
                    acc[acc.lastIndex] = acc.last() + v
                } else {
                    acc.add(v)
                }
                acc
            }
        if (joined.size >= 3 && (joined.first() < 0) == (joined.last() < 0)) {
            // The pattern repeats, so equal-signed ends join across the wrap. For example, [-2, 6,
            // -3] becomes [-5, 6].
            joined[0] = joined[0] + joined.removeAt(joined.lastIndex)
        }

        // Rotating to the first non-negative element makes the result start with a drawn dash, so
        // [-5, 6] becomes 6, 5 after abs.
        val start = joined.indexOfFirst { it >= 0 }
        // With fewer than two runs or no dash at all, the fallback 6/3 is used unscaled.
        return if (joined.size < 2 || start < 0) {
            listOf(6.0, 3.0)
        } else {
            (joined.drop(start) + joined.take(start)).map {
                analyzeOnceSx(unitScale, abs(it) * scale).coerceAtLeast(0.3)
            }
        }
    }

    // 線長に整数周期が収まるようパターンを伸縮し、位相を先頭要素の半分にする
    private fun analyzeOnceFitDash(entityDash: Ref.ObjectRef<List<Double>>, dashPhase: Ref.DoubleRef, lengthMm: Double) {
        val dash = entityDash.element
        if (dash.isEmpty()) return
        val period = dash.sum()
        if (lengthMm > 1e-9 && period > 1e-9) {
            // For example, length 20 with period 9 gives round(2.22) = 2 periods and a factor of
            // 20/18, so 6/3 becomes about 6.67/3.33. The minimum of 1 keeps very short lines from
            // getting zero periods.
            val count = max(1L, Math.round(lengthMm / period))
            val factor = lengthMm / (count * period)
            entityDash.element = dash.map { it * factor }
        }
        // The line starts halfway through the first element. This is safe because the map keeps
        // the list non-empty.
        dashPhase.element = entityDash.element[0] / 2.0
    }
}
