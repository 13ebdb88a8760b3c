/*
 * Turns one press-to-release pointer sequence into changes to a viewer camera held in the caller's
 * MutableState values, or into the selection of a bend. Two or more pressed pointers pan and
 * pinch-zoom around their centroid. A single pointer orbits by changing yaw and pitch, or pans
 * when Shift, the secondary button or the tertiary button is held. A press that never drags
 * selects a bend by its label rectangle or by the nearest bend segment, so the hit lists must use
 * the same coordinates as the pointer positions.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed

internal suspend fun AwaitPointerEventScope.awaitBendGesture(
  bendLabelHits: List<Pair<String, Rect>>,
  bendHits: List<Pair<String, Pair<Offset, Offset>>>,
  zoomState: MutableState<Float>,
  panXState: MutableState<Float>,
  panYState: MutableState<Float>,
  yawState: MutableState<Float>,
  pitchState: MutableState<Float>,
  cameraState: MutableState<String>,
  selectedBendIdState: MutableState<String>,
) {
  // Passing false still starts the gesture when another handler has already consumed the down
  // event.
  val first = awaitFirstDown(requireUnconsumed = false)
  val start = first.position
  var lastCentroid = start
  var lastCount = 1
  // Zero means no earlier two-finger span exists, so zoom starts only on the second multi-finger
  // event.
  var lastDistance = 0f
  var gestureMode = GestureMode.None
  var dragged = false
  while (true) {
    val event = awaitPointerEvent(PointerEventPass.Main)
    val activeChanges = event.changes.filter { it.pressed }
    // The loop ends only once every pointer is lifted.
    if (activeChanges.isEmpty()) break
    val centroid = Offset(
      x = activeChanges.map { it.position.x }.average().toFloat(),
      y = activeChanges.map { it.position.y }.average().toFloat(),
    )
    // When the finger count changes, the centroid is re-based so the view does not jump.
    if (activeChanges.size != lastCount) {
      lastCentroid = centroid
      lastCount = activeChanges.size
    }
    if (activeChanges.size >= 2) {
      dragged = true
      if (gestureMode == GestureMode.None) gestureMode = GestureMode.Pan
      // Only the first two pressed pointers set the pinch span, and the floor of 1 keeps the later
      // division finite.
      val distance = (activeChanges[0].position - activeChanges[1].position).getDistance().coerceAtLeast(1f)
      if (lastDistance > 1f) {
        val scale = distance / lastDistance
        // Changes of 0.8% or less in span are ignored, so jitter does not zoom.
        if (kotlin.math.abs(scale - 1f) > 0.008f) {
          // Pinch zoom, keeping the point under the centroid in place.
          val oldZoom = zoomState.value
          val requestedZoom = (oldZoom * scale).clampViewerZoom()
          // The scale is taken from the clamped zoom, so the pan correction stops when the clamp
          // stops the zoom; with focusDx 100, panX 20 and actualScale 1.1, panX becomes 100 - 80 *
          // 1.1 = 12.
          val actualScale = requestedZoom / oldZoom.coerceAtLeast(0.12f)
          val focusDx = centroid.x - size.width / 2f
          val focusDy = centroid.y - size.height / 2f
          panXState.value = focusDx - (focusDx - panXState.value) * actualScale
          panYState.value = focusDy - (focusDy - panYState.value) * actualScale
          zoomState.value = requestedZoom
        }
      }
      // Centroid movement pans as well, on top of the zoom correction.
      panXState.value = panXState.value + (centroid.x - lastCentroid.x)
      panYState.value = panYState.value + (centroid.y - lastCentroid.y)
      lastDistance = distance
      event.changes.forEach { it.consume() }
    } else {
      // Resetting the span stops a later return to two fingers from comparing against a stale
      // distance.
      lastDistance = 0f
      val dx = centroid.x - lastCentroid.x
      val dy = centroid.y - lastCentroid.y
      val buttons = event.buttons
      val panGesture = event.keyboardModifiers.isShiftPressed || buttons.isSecondaryPressed || buttons.isTertiaryPressed
      val travel = (centroid - start).getDistance()
      // The mode is chosen once, when travel from the first down exceeds touch slop.
      if (gestureMode == GestureMode.None && travel > viewConfiguration.touchSlop) {
        dragged = true
        gestureMode = if (panGesture) GestureMode.Pan else GestureMode.Orbit
      }
      // Pressing a pan modifier during an orbit switches the rest of the gesture to pan.
      if (gestureMode == GestureMode.Pan || panGesture) {
        dragged = true
        gestureMode = GestureMode.Pan
        panXState.value = panXState.value + dx
        panYState.value = panYState.value + dy
        event.changes.forEach { it.consume() }
      } else if (gestureMode == GestureMode.Orbit) {
        dragged = true
        yawState.value = yawState.value + dx * 0.006f
        // A 100 px horizontal drag adds 0.6 to yaw, and pitch stays within ±1.35.
        pitchState.value = (pitchState.value + dy * 0.005f).coerceIn(-1.35f, 1.35f)
        cameraState.value = "Schräg"
        event.changes.forEach { it.consume() }
      }
    }
    lastCentroid = centroid
  }
  // A plain tap selects a bend, preferring its label over the nearest bend line.
  if (gestureMode == GestureMode.None && !dragged) {
    // When label rectangles overlap, the last matching entry in the list wins.
    val labelHit = bendLabelHits.lastOrNull { it.second.contains(start) }
    val hit = bendHits.minByOrNull { segmentDistance(it.second.first, it.second.second, start) }
    if (labelHit != null) {
      selectedBendIdState.value = labelHit.first
    } else if (hit != null && segmentDistance(hit.second.first, hit.second.second, start) <= 22f) {
      selectedBendIdState.value = hit.first
    }
  }
}

// Distance from p to the line segment a-b.
private fun segmentDistance(a: Offset, b: Offset, p: Offset): Float {
  val ab = b - a
  // If a equals b, ab is zero, so the closest point falls back to a.
  val denom = ab.getDistance().coerceAtLeast(0.001f)
  // t projects p onto the segment, and clamping keeps the closest point between the ends; with a
  // (0,0), b (10,0) and p (15,5), t is 1.5, the closest point is (10,0) and the distance is about
  // 7.07.
  val t = (((p - a).x * ab.x) + ((p - a).y * ab.y)) / (denom * denom)
  val qx = a.x + ab.x * t.coerceIn(0f, 1f)
  val qy = a.y + ab.y * t.coerceIn(0f, 1f)
  return (p - Offset(qx, qy)).getDistance()
}

/**
 * None lasts until touch slop is crossed or a second pointer arrives.
 */
private enum class GestureMode { None, Orbit, Pan }
