/*
 * Runs watchPointerMoves inside one pointer-event scope; because that loop never returns, this
 * suspends until the pointer-input coroutine is cancelled.
 */
package com.selnotra.app.ui

import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.handlePointerMoves(
    lastPointerMove: java.util.concurrent.atomic.AtomicLong,
    showZoomWheel: androidx.compose.runtime.MutableState<Boolean>,
) {
    awaitPointerEventScope {
        watchPointerMoves(lastPointerMove, showZoomWheel)
    }
}
