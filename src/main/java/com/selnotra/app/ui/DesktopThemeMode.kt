/*
 * Chooses which fixed palette desktopPalette returns.
 */
package com.selnotra.app.ui

internal enum class DesktopThemeMode {
    LIGHT,
    DARK,
}
