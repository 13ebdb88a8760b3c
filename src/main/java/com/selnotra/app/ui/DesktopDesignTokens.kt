/*
 * Shared colour values for the desktop screens, stored as packed ints.
 */
package com.selnotra.app.ui

object DesktopDesignTokens {
    val CANVAS = 0xFFF4F5F6.toInt()
    val ACCENT = 0xFFEA580C.toInt()
    val NAVIGATION = 0xFF191B1E.toInt()
}
