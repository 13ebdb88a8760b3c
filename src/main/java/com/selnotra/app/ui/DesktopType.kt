/*
 * Defines the desktop UI's named text styles, each copying one shared base and setting its own
 * size, weight, letter spacing and line height. Every style is a getter, so each read rebuilds the
 * base and calls desktopTextDirection() and desktopTextAlign() again; roles offers the same ten
 * styles as name/style pairs.
 */
package com.selnotra.app.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

/**
 * Single source for Desktop text roles. Extend [roles] when new roles are
 * introduced.
 */
object DesktopType {
    /**
     * Recomputed on each read, so direction and alignment follow whatever the two helpers return
     * at that moment; Trim.None keeps the extra line height above the first line and below the
     * last, and Center places text midway in it.
     */
    private val baseStyle: TextStyle
        get() = TextStyle.Default.copy(
            lineHeightStyle = LineHeightStyle(
                alignment = LineHeightStyle.Alignment.Center,
                trim = LineHeightStyle.Trim.None
            ),
            textDirection = desktopTextDirection(),
            textAlign = desktopTextAlign()
        )

    val heroTitle: TextStyle get() = baseStyle.copy(fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp, lineHeight = 36.sp)
    val pageTitle: TextStyle get() = baseStyle.copy(fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.4).sp, lineHeight = 34.sp)
    /**
     * Holds the same values as pageTitle, yet changing one leaves the other as it is.
     */
    val metricValue: TextStyle get() = baseStyle.copy(fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.4).sp, lineHeight = 34.sp)
    val cardTitle: TextStyle get() = baseStyle.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.2).sp, lineHeight = 26.sp)
    val sectionTitle: TextStyle get() = baseStyle.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp, lineHeight = 22.sp)
    val body: TextStyle get() = baseStyle.copy(fontSize = 14.sp, letterSpacing = 0.sp, lineHeight = 20.sp)
    val bodySmall: TextStyle get() = baseStyle.copy(fontSize = 13.sp, letterSpacing = 0.sp, lineHeight = 18.sp)
    val caption: TextStyle get() = baseStyle.copy(fontSize = 12.sp, letterSpacing = 0.sp, lineHeight = 16.sp)
    val micro: TextStyle get() = baseStyle.copy(fontSize = 11.sp, letterSpacing = 0.1.sp, lineHeight = 15.sp)
    val overline: TextStyle get() = baseStyle.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, lineHeight = 14.sp)

    /**
     * Each string matches its property's name; a new style appears here only when added by hand.
     */
    val roles: List<Pair<String, TextStyle>>
        get() = listOf(
            "heroTitle" to heroTitle, "pageTitle" to pageTitle, "metricValue" to metricValue,
            "cardTitle" to cardTitle, "sectionTitle" to sectionTitle, "body" to body,
            "bodySmall" to bodySmall, "caption" to caption, "micro" to micro, "overline" to overline
        )
}
