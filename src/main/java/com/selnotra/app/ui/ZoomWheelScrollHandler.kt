/*
 * Zooms the viewer from mouse-wheel or trackpad scroll events, but only while
 * shouldZoomViewerOnWheel accepts the current Ctrl and Meta state for this desktop. Each accepted
 * scroll calls onInteract and onHold(true), then sends one clamped zoom value to onZoom. Its
 * changes are then consumed. Scrolls that are not accepted are left unconsumed for other handlers.
 */
package com.selnotra.app.ui

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed

internal class ZoomWheelScrollHandler(
    val onInteract: () -> Unit,
    val onHold: (Boolean) -> Unit,
    val onZoom: (Float) -> Unit,
    val latestZoom: androidx.compose.runtime.State<Float>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass lets this handler see the scroll before descendant handlers do.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type != PointerEventType.Scroll) continue
                val ctrl = event.keyboardModifiers.isCtrlPressed
                val meta = event.keyboardModifiers.isMetaPressed
                if (!shouldZoomViewerOnWheel(ctrl, meta, desktopUsesCommandWheelModifier())) continue
                val change = event.changes.firstOrNull() ?: continue
                val d = change.scrollDelta
                // Use the dominant axis; vertical scroll is inverted so scrolling up zooms in.
                val rawScroll = if (kotlin.math.abs(d.y) >= kotlin.math.abs(d.x)) -d.y else d.x
                if (rawScroll == 0f) continue
                // Clamping to ±4 bounds one event's factor between exp(-0.4), about 0.67, and
                // exp(0.4), about 1.49.
                val scroll = rawScroll.coerceIn(-4f, 4f)
                onInteract()
                onHold(true)
                // Each event starts from latestZoom. A scroll of 1 multiplies it by exp(0.1),
                // about 1.105.
                val nextZoom = clampViewerZoom(latestZoom.value * kotlin.math.exp(scroll * 0.1f))
                onZoom(nextZoom)
                event.changes.forEach { it.consume() }
            }
        }
    }
}
