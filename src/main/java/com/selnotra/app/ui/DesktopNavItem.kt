/*
 * Binds a key, visible label and glyph to the navigation target it triggers.
 */
package com.selnotra.app.ui

data class DesktopNavItem(
    val key: String,
    val label: String,
    val glyph: DesktopGlyph,
    val target: DesktopNavTarget,
)
