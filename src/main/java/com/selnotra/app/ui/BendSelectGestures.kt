/*
 * Installs a gesture detector that, for each gesture, passes the bend label and bend hit lists
 * plus the shared zoom, pan, yaw, pitch, camera and selected-bend states to awaitBendGesture,
 * which reads and writes them.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.bendSelectGestures(
    bendLabelHits: List<Pair<String, Rect>>,
    bendHits: List<Pair<String, Pair<Offset, Offset>>>,
    zoom: MutableState<Float>,
    panX: MutableState<Float>,
    panY: MutableState<Float>,
    yaw: MutableState<Float>,
    pitch: MutableState<Float>,
    camera: MutableState<String>,
    selectedBendId: MutableState<String>,
) {
    // Runs awaitBendGesture once per gesture, then waits until every pointer is up before
    // starting the next one.
    awaitEachGesture {
        // The same MutableState objects are passed under State-suffixed names, so writes made
        // inside awaitBendGesture reach the caller's state.
        awaitBendGesture(
            bendLabelHits = bendLabelHits,
            bendHits = bendHits,
            zoomState = zoom,
            panXState = panX,
            panYState = panY,
            yawState = yaw,
            pitchState = pitch,
            cameraState = camera,
            selectedBendIdState = selectedBendId,
        )
    }
}
