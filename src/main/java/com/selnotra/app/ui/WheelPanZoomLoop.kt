/*
 * Reads every pointer event in the Initial pass. Only while shouldZoomViewerOnWheel reports the
 * zoom modifier held, it turns scroll deltas into a pan (with Shift) or a cursor-anchored zoom,
 * written to the shared states.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import kotlin.math.abs
import kotlin.math.exp

internal suspend fun AwaitPointerEventScope.wheelPanZoomLoop(
    panX: MutableState<Float>,
    panY: MutableState<Float>,
    zoom: MutableState<Float>,
) {
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        val ch = ev.changes.firstOrNull() ?: continue
        val delta = ch.scrollDelta
        if (ev.type != PointerEventType.Scroll && delta == Offset.Zero) continue
        if (delta == Offset.Zero) continue
        val useCtrlZoom =
            shouldZoomViewerOnWheel(
                ev.keyboardModifiers.isCtrlPressed,
                ev.keyboardModifiers.isMetaPressed,
                desktopUsesCommandWheelModifier(),
            )
        // Without the modifier, the event is left unconsumed, so other scroll handlers still
        // receive it.
        if (!useCtrlZoom) continue
        val cursor = ch.position
        if (ev.keyboardModifiers.isShiftPressed) {
            panX.value += delta.x
            panY.value += delta.y
        } else {
            // 縦スクロールを優先し、縦が 0 のときだけ横スクロールを使う
            val smooth = if (abs(delta.y) >= abs(delta.x) && delta.y != 0f) {
                delta.y
            } else {
                if (delta.x == 0f) continue
                delta.x
            }
            // For example, delta.y 1 gives exp(-0.12) ≈ 0.887, which zooms out. Deltas beyond ±4
            // are capped, so one event changes zoom by at most about 1.6x.
            val factor = exp((-smooth).coerceIn(-4f, 4f) * 0.12f)
            val dz = clampViewerZoom(zoom.value * factor)
            val ratio = dz / zoom.value.coerceAtLeast(0.12f)
            val c = Offset(size.width / 2f, size.height / 2f)
            val px = cursor.x - c.x
            val py = cursor.y - c.y
            // Keeps the content point under the cursor fixed: with px as the cursor offset from
            // center, new pan = px - (px - pan) * ratio. A cursor at center just scales pan by
            // ratio.
            panX.value = cursor.x - c.x - (px - panX.value) * ratio
            panY.value = cursor.y - c.y - (py - panY.value) * ratio
            zoom.value = dz
        }
        // Consumed only after a pan or zoom was applied, so later handlers skip it.
        ev.changes.forEach { it.consume() }
    }
}
