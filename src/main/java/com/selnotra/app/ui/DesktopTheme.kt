/*
 * Builds the desktop UI's colors and text styling from a light or dark mode. desktopPalette maps
 * the mode to a fixed DesktopPalette. SelnoTraDesktopTheme publishes that palette through
 * LocalDesktopPalette and also turns it into a Material 3 ColorScheme, paired with typography
 * whose body styles have zero letter spacing. Inside the theme, the base text style then gets its
 * alignment and direction from LanguageDirection.rtl, so right-to-left languages get right-aligned
 * text.
 */
package com.selnotra.app.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Reads outside SelnoTraDesktopTheme fall back to the light palette.
 */
internal val LocalDesktopPalette: ProvidableCompositionLocal<DesktopPalette> =
    staticCompositionLocalOf { desktopPalette(DesktopThemeMode.LIGHT) }

/**
 * Picks a color that stays readable on top of ink: when ink is bright (luminance above 0.5) the
 * canvas color is used, otherwise plain white.
 */
internal fun DesktopPalette.onInk(): Color = if (ink.luminance() > 0.5f) canvas else Color.White

internal fun desktopPalette(mode: DesktopThemeMode): DesktopPalette = when (mode) {
    // Arguments are positional, so each must sit in the slot of the matching DesktopPalette
    // constructor parameter; since all are Color, a reordering still compiles and only swaps
    // colors.
    DesktopThemeMode.LIGHT -> DesktopPalette(
        Color(0xFFF4F5F6),
        Color(0xFFFFFFFF),
        Color(0xFFF3EDE8),
        Color(0xFF111827),
        Color(0xFF6B7280),
        Color(0xFFE8E0D8),
        Color(0xFFD5DEE8),
        Color(0xFFEA580C),
        Color.White,
        Color(0xFFFFF4ED),
        Color(0xFF059669),
        Color(0xFFD97706),
        Color(0xFF2563EB),
        Color(0xFFFF5E68),
        Color(0xFF191B1E),
        Color(0xFF33363A),
        Color(0xFFC4C7CB),
        Color(0xFF9A9FA4),
        Color(0xFF38271F),
        Color(0xFFFFB384),
        Color(0xFFFFFFFF),
        Color(0xFFE8E0D8),
        Color(0xFF08131F),
        Color(0xFF12161C),
        Color(0xFF34383D),
        Color(0xFF2B2E33),
        Color(0xFF25282C),
        Color(0xFF101318),
        Color(0xFFF4F7FA),
        Color(0xFF1A1F27),
        Color(0xFFB8460B),
    )
    // Keeps the same slot order as LIGHT, so each position holds the same role in both modes.
    DesktopThemeMode.DARK -> DesktopPalette(
        Color(0xFF17191C),
        Color(0xFF222529),
        Color(0xFF272A2E),
        Color(0xFFECEEEF),
        Color(0xFFA2A8AD),
        Color(0xFF373B40),
        Color(0xFF373B40),
        Color(0xFFFB8342),
        Color(0xFF24170F),
        Color(0xFF3D2A20),
        Color(0xFF54B77B),
        Color(0xFFF5B942),
        Color(0xFF3B82F6),
        Color(0xFFFF5E68),
        Color(0xFF191B1E),
        Color(0xFF33363A),
        Color(0xFFC4C7CB),
        Color(0xFFA2A8AD),
        Color(0xFF3D2A20),
        Color(0xFFFFB384),
        Color(0xFF272A2E),
        Color(0xFF373B40),
        Color(0xFF202328),
        Color(0xFF202328),
        Color(0xFF34383D),
        Color(0xFF2B2E33),
        Color(0xFF25282C),
        Color(0xFF222529),
        Color(0xFF272A2E),
        Color(0xFFECEEEF),
        Color(0xFFFB8342),
    )
}

/**
 * Serves callers that need only the ColorScheme; it builds a fresh palette and uses the same
 * mapping as the theme.
 */
internal fun desktopColorScheme(mode: DesktopThemeMode): ColorScheme {
    return desktopColorScheme(desktopPalette(mode))
}

private fun desktopColorScheme(palette: DesktopPalette): ColorScheme {
    // The light or dark Material base comes from canvas brightness, not from the mode. Its 0.45
    // cutoff is lower than the 0.5 used by onInk.
    val isLightPalette = palette.canvas.luminance() > 0.45f
    return if (isLightPalette) {
        // Only these roles are set, so surfaceVariant, onSurfaceVariant and outline keep
        // Material's light defaults, and tertiary reuses accent.
        lightColorScheme(
            primary = palette.accent,
            onPrimary = palette.onAccent,
            secondary = palette.accent,
            onSecondary = palette.onAccent,
            secondaryContainer = palette.accentSoft,
            onSecondaryContainer = palette.ink,
            tertiary = palette.accent,
            onTertiary = Color.White,
            background = palette.canvas,
            onBackground = palette.ink,
            surface = palette.surface,
            onSurface = palette.ink,
            error = palette.danger,
            surfaceContainerHigh = palette.surface,
        )
    } else {
        // Unlike the light branch, tertiary comes from info, and the variant, outline and
        // high-container roles map to surfaceElevated, muted and line.
        darkColorScheme(
            primary = palette.accent,
            onPrimary = palette.onAccent,
            secondary = palette.accent,
            onSecondary = palette.onAccent,
            secondaryContainer = palette.accentSoft,
            onSecondaryContainer = palette.ink,
            tertiary = palette.info,
            onTertiary = Color.White,
            background = palette.canvas,
            onBackground = palette.ink,
            surface = palette.surface,
            onSurface = palette.ink,
            surfaceVariant = palette.surfaceElevated,
            onSurfaceVariant = palette.muted,
            error = palette.danger,
            outline = palette.line,
            surfaceContainerHigh = palette.surfaceElevated,
        )
    }
}

/**
 * Material default styles, of which only the body styles are changed below; every other style
 * stays as it is.
 */
private val MaterialTypography = Typography()
/**
 * Body text gets zero letter spacing, and bodyLarge drops its fixed line height so the line height
 * is no longer pinned by the default style.
 */
internal val DesktopTypography = MaterialTypography.copy(
    bodyLarge = MaterialTypography.bodyLarge.copy(
        letterSpacing = 0.sp,
        lineHeight = TextUnit.Unspecified
    ),
    bodyMedium = MaterialTypography.bodyMedium.copy(
        letterSpacing = 0.sp
    ),
    bodySmall = MaterialTypography.bodySmall.copy(
        letterSpacing = 0.sp
    )
)

@Composable
internal fun SelnoTraDesktopTheme(mode: DesktopThemeMode, content: @Composable () -> Unit) {
    // One palette instance feeds both the composition local and the color scheme, so custom
    // components and Material components see the same colors.
    val palette = desktopPalette(mode)
    CompositionLocalProvider(LocalDesktopPalette provides palette) {
        MaterialTheme(
            colorScheme = desktopColorScheme(palette),
            typography = DesktopTypography,
        ) {
            // Text follows the alignment and direction of the current language.
            ProvideLanguageDirection {
                // This is read inside MaterialTheme, so the copy keeps the style MaterialTheme
                // provides and replaces only alignment and direction.
                val baseStyle = LocalTextStyle.current
                CompositionLocalProvider(
                    LocalTextStyle provides baseStyle.copy(
                        textAlign = desktopTextAlign(),
                        textDirection = desktopTextDirection(),
                    ),
                    content = content,
                )
            }
        }
    }
}

/**
 * In right-to-left mode, direction is taken from the text content, with right-to-left as the
 * fallback; otherwise it stays unspecified.
 */
internal fun desktopTextDirection(): TextDirection = if (LanguageDirection.rtl.value) TextDirection.ContentOrRtl else TextDirection.Unspecified

/**
 * Right-to-left languages align text to the right; left-to-right ones leave alignment unspecified
 * so each component's default applies.
 */
internal fun desktopTextAlign(): TextAlign = if (LanguageDirection.rtl.value) TextAlign.Right else TextAlign.Unspecified
