/*
 * Checks a press-brake setup against a quote draft and returns a hit flag with a German text
 * report. assess first checks the machine kind and the configured limits. It then runs the
 * backgauge check (gauge, which calls fingerHits for each bend step) and the side-frame check
 * (frames), ORing their hits and joining their texts with spaces. A check reports itself as not
 * checked when its limit is zero or below or its input is missing.
 */
package com.selnotra.app.domain

/**
 * Prüft Hinteranschlag und Seitenständer einer Kantpresse gegen den Entwurf.
 */
object MachineEnvelope {
    private const val UNCHECKED = "Hinteranschlag und seitliche Maschinenkollision sind nicht geprüft."

    data class Report(val hit: Boolean, val detail: String)

    fun assess(
        draft: QuoteDraft,
        machine: MachineProfile?,
        steps: List<BendSequenceStep>,
    ): Report {
        /**
         * A null machine also takes this branch because null differs from PRESS_BRAKE, so machine
         * is non-null below.
         */
        if (machine?.kind != MachineKind.PRESS_BRAKE) {
            return Report(false, UNCHECKED)
        }
        val gauge = machine.backgaugeTravelMm
        val finger = machine.backgaugeFingerMm
        val frame = machine.sideFrameGapMm
        if (gauge <= 0.0 && finger <= 0.0 && frame <= 0.0) {
            return Report(false, UNCHECKED)
        }
        val parts = mutableListOf<String>()
        var hit = false

        /**
         * A travel limit or a finger limit is enough to run the backgauge check; a zero value
         * turns off only that part.
         */
        if (gauge > 0.0 || finger > 0.0) {
            val result = gauge(draft, steps, gauge, finger)
            hit = hit || result.hit
            parts += result.detail
        } else {
            parts += "Hinteranschlag nicht geprüft."
        }
        if (frame > 0.0) {
            val result = frames(draft, machine, frame)
            hit = hit || result.hit
            parts += result.detail
        } else {
            parts += "Seitenständer nicht geprüft."
        }
        return Report(hit, parts.joinToString(" "))
    }

    private fun gauge(
        draft: QuoteDraft,
        steps: List<BendSequenceStep>,
        travel: Double,
        finger: Double,
    ): Report {
        // Entries without a number or at or below zero are dropped, so "20;x;50" yields [20, 50].
        val chain = draft.flangeChainMm.split(';')
            .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { v -> v > 0.0 } }
        if (chain.size < 2 || steps.isEmpty()) {
            return Report(false, "Hinteranschlag nicht geprüft. Kantprofil fehlt.")
        }
        val hits = mutableListOf<String>()
        var sideChecked = false
        for (step in steps) {
            val points = FoldedProfileChecker.profileAfterOperations(draft, steps, step.operation)
            // A step is skipped unless the profile has one point per flange end and the bend
            // number is an inner point.
            if (points.size != chain.size + 1 || step.bendNumber <= 0 || step.bendNumber >= points.lastIndex) {
                continue
            }
            sideChecked = true
            // The longer side goes against the gauge, and a tie picks the trailing side. Example:
            // chain [20, 50, 30] with bend 1 gives before 20 and after 80, so rear is the last
            // point and sideLength is 80. With travel 60 this exceeds 60.5 and is a hit.
            val before = chain.take(step.bendNumber).sum()
            val after = chain.drop(step.bendNumber).sum()
            val rear = if (before <= after) points.lastIndex else 0
            val sideLength = if (before <= after) after else before
            if (travel > 0.0 && sideLength > travel + 0.5) {
                hits += "STEP ${step.operation} Hinteranschlag. Schenkel ${GeometryFormat.mm(sideLength)} mm, " +
                    "Weg ${GeometryFormat.mm(travel)} mm."
            }
            if (finger > 0.0 && fingerHits(points, rear, finger)) {
                hits += "STEP ${step.operation} Hinteranschlagfinger. Finger ${GeometryFormat.mm(finger)} mm."
            }
        }
        // If every step was skipped nothing was measured, so this reports not checked rather than
        // no hit.
        if (!sideChecked) return Report(false, "Hinteranschlag nicht geprüft. Kantprofil fehlt.")
        return if (hits.isEmpty()) {
            Report(
                false,
                "Hinteranschlag ohne Treffer (${listOfNotNull(
                    if (travel > 0.0) "Weg ${GeometryFormat.mm(travel)} mm" else null,
                    if (finger > 0.0) "Finger ${GeometryFormat.mm(finger)} mm" else null,
                ).joinToString(", ")}).",
            )
        } else {
            Report(true, hits.joinToString(" "))
        }
    }

    /**
     * Any segment nearer to the rear end point than finger minus 0.01 mm is a hit. The segment
     * attached to that point is skipped: for rear 0 that is segment 0–1, otherwise segment
     * (rear-1)–rear.
     */
    private fun fingerHits(points: List<Pair<Double, Double>>, rear: Int, finger: Double): Boolean {
        val adjacent = if (rear == 0) 1 else rear - 1
        val first = minOf(adjacent, rear)
        val second = maxOf(adjacent, rear)
        val rearPoint = FoldedProfileChecker.P(points[rear].first, points[rear].second)
        for (index in 0 until points.lastIndex) {
            if (index == first && index + 1 == second) continue
            val start = FoldedProfileChecker.P(points[index].first, points[index].second)
            val end = FoldedProfileChecker.P(points[index + 1].first, points[index + 1].second)
            if (FoldedProfileChecker.pointSegmentDistance(rearPoint, start, end) < finger - 0.01) return true
        }
        return false
    }

    private fun frames(draft: QuoteDraft, machine: MachineProfile, frame: Double): Report {
        val longest = draft.manufacturingBends.map { it.lengthMm }
            .filter { it.isFinite() && it > 0.0 }.maxOrNull()
            ?: return Report(false, "Seitenständer nicht geprüft. Biegelänge fehlt.")
        // Example: working length 3100 and frame 150 leave 2800, so a longest bend of 2801 exceeds
        // 2800.5 and is a hit.
        val allowed = machine.workingLengthMm - 2.0 * frame
        return if (longest > allowed + 0.5) {
            Report(
                true,
                "Seitenständer. Biegelänge ${GeometryFormat.mm(longest)} mm, " +
                    "Nutzlänge ${GeometryFormat.mm(allowed)} mm.",
            )
        } else {
            Report(
                false,
                "Seitenständer ohne Treffer. Nutzlänge ${GeometryFormat.mm(allowed)} mm, " +
                    "Biegelänge ${GeometryFormat.mm(longest)} mm.",
            )
        }
    }
}
