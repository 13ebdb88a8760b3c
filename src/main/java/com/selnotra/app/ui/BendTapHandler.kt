/*
 * Selects a bend by tap: each tap is matched to the nearest segment in flatHits, and that
 * segment's id goes into selectedBendId only if the id is not blank and the tap lies within 22
 * units.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class BendTapHandler(
    private val flatHits: List<Triple<String, Offset, Offset>>,
    private val selectedBendId: MutableState<String>
) {
    fun handleTap(pos: Offset) {
        val candidates = flatHits.minByOrNull { (_, a, b) ->
            // distance from the tap to the segment a-b
            val ap = pos - a
            val ab = b - a
            // The length floor avoids dividing by zero when both ends coincide; t is then 0 and q
            // is a.
            val len = ab.getDistance().coerceAtLeast(0.001f)
            // Clamping t keeps q on the segment; a=(0,0), b=(10,0), tap (5,3) gives t=0.5,
            // q=(5,0), distance 3.
            val t = ((ap.x * ab.x + ap.y * ab.y) / (len * len)).coerceIn(0f, 1f)
            val q = Offset(a.x + ab.x * t, a.y + ab.y * t)
            (pos - q).getDistance()
        }
        // Null only when flatHits is empty, and then the tap does nothing.
        if (candidates != null) {
            val (bendId, a, b) = candidates
            if (bendId.isNotBlank()) {
                val ap = pos - a
                val ab = b - a
                val len = ab.getDistance().coerceAtLeast(0.001f)
                val t = ((ap.x * ab.x + ap.y * ab.y) / (len * len)).coerceIn(0f, 1f)
                val q = Offset(a.x + ab.x * t, a.y + ab.y * t)
                val d = (pos - q).getDistance()
                if (d <= 22f) selectedBendId.value = bendId
            }
        }
    }

    suspend operator fun invoke(pointerInputScope: PointerInputScope) {
        pointerInputScope.detectTapGestures { pos ->
            handleTap(pos)
        }
    }
}
