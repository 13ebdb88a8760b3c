package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.GeometryFormat
import java.util.concurrent.atomic.AtomicLong

/** The 3-D viewer's zoom range; every caller floors its divisor at the lower bound. */
internal fun clampViewerZoom(zoom: Float): Float = zoom.coerceIn(0.12f, 12f)

@JvmName("clampedViewerZoom")
internal fun Float.clampViewerZoom(): Float = clampViewerZoom(this)

/** The wheel zooms the viewer with Cmd on macOS, with Ctrl elsewhere; else it scrolls the page. */
internal fun shouldZoomViewerOnWheel(ctrl: Boolean, meta: Boolean, commandModifier: Boolean): Boolean =
    if (commandModifier) meta else ctrl

internal fun desktopUsesCommandWheelModifier(): Boolean =
    System.getProperty("os.name").orEmpty().lowercase().startsWith("mac")

/** Pointer activity: note the time and show the zoom wheel (the viewer hides it after a pause). */
internal fun bumpZoomWheel(lastPointerMove: AtomicLong, showZoomWheel: MutableState<Boolean>) {
    lastPointerMove.set(System.currentTimeMillis())
    showZoomWheel.value = true
}

internal fun formatMm(value: Double): String = GeometryFormat.mm(value)
