/*
 * Runs the wheel pan-zoom loop inside one pointer-event scope, which stays open for the handler's
 * lifetime because the loop never returns.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Wheel / trackpad: [shouldZoomViewerOnWheel] のとき [clampViewerZoom] でカーソル基準ズーム、Shift でパン。
 */
internal suspend fun PointerInputScope.wheelPanZoomHandler(
    panX: MutableState<Float>,
    panY: MutableState<Float>,
    zoom: MutableState<Float>,
) {
    awaitPointerEventScope {
        wheelPanZoomLoop(panX, panY, zoom)
    }
}
