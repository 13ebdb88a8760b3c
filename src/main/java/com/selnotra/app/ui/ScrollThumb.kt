package com.selnotra.app.ui

/**
 * Data class, so two thumbs with the same offset and length compare equal.
 */
data class ScrollThumb(val offset: Float, val length: Float)
