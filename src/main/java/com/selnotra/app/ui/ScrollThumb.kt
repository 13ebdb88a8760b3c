package com.selnotra.app.ui

/**
 * Data class, so two thumbs with the same offset and length compare equal.
 */
data class ScrollThumb(val offset: Float, val length: Float)

/**
 * The thumb on a track as long as the viewport: its length shows the visible share of the
 * content (at least [minLength]), its offset how far the content is scrolled. None when the
 * content fits.
 */
internal fun scrollThumb(viewport: Float, extent: Float, scrolled: Float, minLength: Float): ScrollThumb? {
    if (extent <= viewport) return null
    val length = maxOf(minLength, viewport * viewport / extent).coerceAtMost(viewport)
    return ScrollThumb(scrolled / (extent - viewport) * (viewport - length), length)
}

/** How far the content moves per pixel of thumb travel; 0 when the thumb fills the track. */
internal fun scrollPerThumbPixel(viewport: Float, extent: Float, thumbLength: Float): Float {
    val travel = viewport - thumbLength
    return if (travel > 0f) (extent - viewport) / travel else 0f
}
