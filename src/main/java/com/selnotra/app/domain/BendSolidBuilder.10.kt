package com.selnotra.app.domain

import com.selnotra.app.data.UnfoldFeatures
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object BendSolidBuilder {

    private const val PROFILE_EDGE_MARGIN_MM = 1.5

    /**
     * 2D 단면 폴리라인을 따라 분포된 구멍들을 3D 판금 좌표로 매핑.
     *
     *  1) 폴리라인 각 세그먼트의 누적 호길이(unfold 좌표의 세로축) 누계
     *  2) 구멍 unfold 좌표 (along, across)의 along을 누계 상 구간으로 매핑
     *  3) 세그먼트 구간 내 선형보간으로 centerline 위의 3D 위치 결정
     *  4) across(너비 축, 0..widthMm)는 halfThick 오프셋 위로 그대로 Z 배치
     */
    private fun profileHoles(
        draft: QuoteDraft,
        centerline: List<Pair<Double, Double>>,
        widthMm: Double,
        halfThick: Double,
    ): List<BendHole> {
        if (centerline.size < 2) return emptyList()
        val unfoldHoles = UnfoldFeatures.holes(draft)
        if (unfoldHoles.isEmpty()) return emptyList()

        // 1) centerline 누적 길이. cumLen[i] = 세그먼트 i 시작까지의 길이 (i=0 → 0).
        //    세그먼트 길이는 0으로 나누지 않도록 0.0001 floor 적용.
        val segLens = centerline.zipWithNext().map { (p1, p2) ->
            val dx = p2.first - p1.first
            val dy = p2.second - p1.second
            // The 0.0001 floor keeps the divisions by segLen in the t and normal steps finite for
            // repeated points.
            hypot(dx, dy).coerceAtLeast(0.0001)
        }
        val cumLen = segLens.runningFold(0.0) { acc, len -> acc + len }
        // The 1.0 floor affects only the distribution thresholds and is never used as a divisor.
        val totalAxisLen = cumLen.last().coerceAtLeast(1.0)

        // 2) 구멍들의 along 분포가 좁으면(같은 엣지) 가장 긴 세그먼트(웨브)에 배치하고,
        //    그렇지 않으면 along 누계로 해당 세그먼트를 찾는다.
        val alongs = unfoldHoles.map { it[0].toDouble() }
        val acrosses = unfoldHoles.map { it[1].toDouble() }
        val minAlong = alongs.minOrNull() ?: 0.0
        val maxAlong = alongs.maxOrNull() ?: 0.0
        val minAcross = acrosses.minOrNull() ?: 0.0
        val maxAcross = acrosses.maxOrNull() ?: 0.0
        val alongRange = maxAlong - minAlong
        val acrossRange = maxAcross - minAcross
        // For a 100 mm centerline, the along threshold is max(15, 20) = 20 mm. For a 50 mm width,
        // the across threshold is max(10, 16) = 16 mm.
        val alongUnfoldAxis = alongRange < max(totalAxisLen * 0.15, 20.0) || acrossRange < max(widthMm * 0.2, 16.0)
        val shaftSegmentIndex = segLens.indices.maxBy { segLens[it] }

        return unfoldHoles.mapNotNull { h ->
            val diaMm = h[2]
            val radius = diaMm / 2.0
            // Holes with zero or negative diameter are dropped.
            if (radius <= 0.0) return@mapNotNull null

            // unfold 구멍의 along/across.
            val unfoldAlong = h[0]
            val unfoldAcross = h[1]
            // The along-spread test is repeated here, so holes go to the longest segment only when
            // their along spread is narrow; a narrow across spread alone still falls through to
            // the along lookup.
            val segIdx = if (alongUnfoldAxis && alongRange < max(totalAxisLen * 0.15, 20.0)) {
                shaftSegmentIndex
            } else {
                // The 0.5 mm tolerance assigns a hole lying just past a segment end to that
                // earlier segment. Values beyond every segment fall back to the last one.
                segLens.indices.firstOrNull { i ->
                    unfoldAlong <= cumLen[i + 1] + 0.5
                } ?: segLens.lastIndex
            }
            // 구멍 중심을 세그먼트 양끝에서 반지름 + 1.5mm 안쪽으로 제한.
            val safeR = radius + PROFILE_EDGE_MARGIN_MM
            val segLen = segLens[segIdx]
            // When the segment is shorter than twice safeR, both bounds become safeR. For example,
            // radius 3 gives safeR 4.5, and a 6 mm segment pins the hole at local 4.5 (t 0.75). A
            // segment under 4.5 mm pushes local past its end, and t is then clamped to 1.
            val local = (unfoldAlong - cumLen[segIdx]).coerceIn(safeR, (segLen - safeR).coerceAtLeast(safeR))
            val p1 = centerline[segIdx]
            val p2 = centerline[segIdx + 1]
            val t = (local / segLen).coerceIn(0.0, 1.0)
            val cx = p1.first + (p2.first - p1.first) * t
            val cy = p1.second + (p2.second - p1.second) * t
            // 법선 — 세그먼트의 직교 벡터.
            val dx = (p2.first - p1.first) / segLen
            val dy = (p2.second - p1.second) / segLen
            // The normal is the unit tangent rotated +90°. The halfThick offset moves the center
            // off the centerline along it.
            val nx = -dy
            val ny = dx
            // Z = 너비 축(across). 반지름 + 1.5mm 여백 안으로 제한.
            val safeAcross = radius + PROFILE_EDGE_MARGIN_MM
            val z = unfoldAcross.coerceIn(safeAcross, (widthMm - safeAcross).coerceAtLeast(safeAcross))

            BendHole(
                Vec3(cx + nx * halfThick, cy + ny * halfThick, z),
                Vec3(nx, ny, 0.0),
                radius,
                diaMm,
            )
        }
    }

    /**
     * 2D 단면 폴리라인을 따라 분포된 개구부(openings)들을 3D 판금 슬롯으로 변환.
     * profileHoles와 같은 방식으로 개구부 중심을 centerline에 매핑하고,
     * 법선(normal), 긴 변 방향(alignX: 접선 또는 Z축), 윤곽선 꼭짓점을 구한다.
     */
    private fun profileSlots(
        draft: QuoteDraft,
        centerline: List<Pair<Double, Double>>,
        widthMm: Double,
        halfThick: Double,
    ): List<BendSlot> {
        if (centerline.size < 2) return emptyList()
        val unfoldOpenings = UnfoldFeatures.openings(draft)
        if (unfoldOpenings.isEmpty()) return emptyList()
        val unfoldCutContours = UnfoldFeatures.cutContours(draft)

        // 1) centerline 누적 길이
        val segs = centerline.zipWithNext()
        val segLens = segs.map { (p1, p2) ->
            val dx = p2.first - p1.first
            val dy = p2.second - p1.second
            hypot(dx, dy).coerceAtLeast(0.0001)
        }
        val cumLen = segLens.runningFold(0.0) { acc, len -> acc + len }
        val totalAxisLen = cumLen.last().coerceAtLeast(1.0)
        val shaftSegmentIndex = segLens.indices.maxBy { segLens[it] }

        return unfoldOpenings.mapIndexedNotNull { index, op ->
            if (op.size < 4) return@mapIndexedNotNull null
            val alongMmRaw = op[0]
            val acrossMmRaw = op[1]
            val widthAlongMm = op[2]
            val heightAcrossMm = op[3]
            if (widthAlongMm <= 0.0 || heightAcrossMm <= 0.0) return@mapIndexedNotNull null

            // 펼친 면 상의 중심 좌표
            val alongUnfold = alongMmRaw + (widthAlongMm / 2.0)
            val acrossUnfold = acrossMmRaw + (heightAcrossMm / 2.0)

            // centerline 매핑: along 폭이 작으면 가장 긴 세그먼트(웨브)에 배치
            val alongUnfoldAxis = widthAlongMm < max(totalAxisLen * 0.2, 25.0)
            val segIdx = if (alongUnfoldAxis) {
                shaftSegmentIndex
            } else {
                segLens.indices.firstOrNull { i ->
                    alongUnfold <= cumLen[i + 1] + 0.5
                } ?: segLens.lastIndex
            }

            val safeEdge = 1.5
            val segLen = segLens[segIdx]
            // Raising the length to at least 3 mm keeps the coerceIn range valid (min ≤ max).
            // Segments under 3 mm put every opening at local 1.5.
            val safeSegLen = segLen.coerceAtLeast(safeEdge * 2.0)
            val local = (alongUnfold - cumLen[segIdx]).coerceIn(safeEdge, safeSegLen - safeEdge)

            val p1 = centerline[segIdx]
            val p2 = centerline[segIdx + 1]
            val t = (local / segLen).coerceIn(0.0, 1.0)
            val cx = p1.first + (p2.first - p1.first) * t
            val cy = p1.second + (p2.second - p1.second) * t

            // 법선 (세그먼트에 수직, 단면 평면 안)
            val dx = (p2.first - p1.first) / segLen
            val dy = (p2.second - p1.second) / segLen
            val nx = -dy
            val ny = dx

            // 접선 (세그먼트 방향)
            val tx = (p2.first - p1.first) / segLen
            val ty = (p2.second - p1.second) / segLen

            // Z축 (단면 너비 축)
            val z = acrossUnfold.coerceIn(safeEdge, (widthMm - safeEdge).coerceAtLeast(safeEdge))

            // alignX: 더 긴 변의 방향
            val unfoldTangent = Vec3(tx, ty, 0.0)
            val zAxis = Vec3(0.0, 0.0, 1.0)
            // When both sides are equal, the tangent wins.
            val alignX = if (widthAlongMm >= heightAcrossMm) unfoldTangent else zAxis

            val alongLen = max(widthAlongMm, heightAcrossMm)
            val acrossLen = min(widthAlongMm, heightAcrossMm)

            BendSlot(
                center = Vec3(cx + nx * halfThick, cy + ny * halfThick, z),
                normal = Vec3(nx, ny, 0.0),
                alignX = alignX,
                alongLen = alongLen,
                acrossLen = acrossLen,
                contourVertices = UnfoldFeatures.openingContour(draft, index, op, unfoldCutContours).mapNotNull { (px, py) ->
                    mapUnfoldPointToRibbon(
                        px, py, segs, segLens, cumLen, widthMm, halfThick, safeEdge
                    )
                },
            )
        }
    }
}
