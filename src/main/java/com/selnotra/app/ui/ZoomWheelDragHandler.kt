/*
 * Turns a press-and-drag into continuous zoom for the viewer. Each gesture reports onHold(true) at
 * the first press and onHold(false) at the end, and calls onInteract on the press and after each
 * move. Every move's offset is mapped to a multiplicative factor, clamped by clampViewerZoom, and
 * passed to onZoom.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomWheelDragHandler(
    val onHold: (Boolean) -> Unit,
    val onInteract: () -> Unit,
    val latestZoom: androidx.compose.runtime.State<Float>,
    val onZoom: (Float) -> Unit,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            onHold(true)
            onInteract()
            // The zoom is read once per gesture and then built up locally, so changes to
            // latestZoom made elsewhere during the drag are not seen.
            var zoom = latestZoom.value
            var lastPos = down.position
            down.consume()
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull() ?: break
                if (!change.pressed) break
                val dx = change.position.x - lastPos.x
                val dy = change.position.y - lastPos.y
                // Dragging right or up zooms in, left or down zooms out.
                val along = dx - dy
                // Moves of 0.2 or less are dropped rather than saved up, because lastPos still
                // advances below.
                val threshold = 0.2f
                if (kotlin.math.abs(along) > threshold) {
                    val sensitivity = 0.018f
                    // For example, along = 10 gives a factor of exp(0.18), about 1.197.
                    zoom = clampViewerZoom(zoom * kotlin.math.exp(along * sensitivity))
                    onZoom(zoom)
                }
                lastPos = change.position
                change.consume()
                onInteract()
            }
            // Reached when the pointer lifts or an event carries no changes.
            onHold(false)
        }
    }
}
