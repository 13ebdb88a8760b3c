/*
 * Value snapshot of independent hover, press and focus states; any combination may hold.
 */
package com.selnotra.app.ui

data class DesktopInteraction(
    val hovered: Boolean,
    val pressed: Boolean,
    val focused: Boolean,
)
