/*
 * Watches every pointer event in an endless loop and, for moves, enters, presses and scrolls,
 * passes the shared last-move timestamp and zoom-wheel flag to bumpZoomWheel.
 */
package com.selnotra.app.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Lytter på pekerhendelser på initial pass for å vise zoom-hjulet uten å
 * konsumere hendelsen.
 */
internal suspend fun AwaitPointerEventScope.watchPointerMoves(
    lastPointerMove: java.util.concurrent.atomic.AtomicLong,
    showZoomWheel: androidx.compose.runtime.MutableState<Boolean>,
) {
    // There is no exit condition, so the loop ends only when the awaiting coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Release, Exit and other event types fall through, so lifting a finger alone never calls
        // bumpZoomWheel.
        if (
            event.type == PointerEventType.Move ||
            event.type == PointerEventType.Enter ||
            event.type == PointerEventType.Press ||
            event.type == PointerEventType.Scroll
        ) {
            bumpZoomWheel(lastPointerMove, showZoomWheel)
        }
    }
}
