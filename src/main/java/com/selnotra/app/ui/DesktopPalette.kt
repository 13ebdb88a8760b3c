/*
 * Defines the colour set one desktop theme supplies, plus short accessors that screens read during
 * composition. Each getter looks up the palette currently provided through LocalDesktopPalette, so
 * providing a different palette recolours every caller without changes to them. These getters are
 * composable and can only be read inside composition.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * As a data class it compares by value, so two themes with identical colours are equal; fields
 * group general surfaces and text, navigation, form fields and the CAD drawing area.
 */
internal data class DesktopPalette(
  val canvas: Color,
  val surface: Color,
  val surfaceElevated: Color,
  val ink: Color,
  val muted: Color,
  val line: Color,
  val cardBorder: Color,
  val accent: Color,
  val onAccent: Color,
  val accentSoft: Color,
  val positive: Color,
  val warning: Color,
  val info: Color,
  val danger: Color,
  val navigation: Color,
  val navigationBorder: Color,
  val navigationText: Color,
  val navigationMuted: Color,
  val navigationActive: Color,
  val navigationActiveText: Color,
  val fieldSurface: Color,
  val fieldBorder: Color,
  val cadCanvas: Color,
  val cadStage: Color,
  val cadGridMajor: Color,
  val cadGridMinor: Color,
  val cadToolbar: Color,
  val cadPanel: Color,
  val cadInfoSurface: Color,
  val cadInfoInk: Color,
  val accentText: Color,
)

// The colour and shape names the screens read, one set over the palette of the current theme.
internal val Panel: Color @Composable get() = LocalDesktopPalette.current.surface
internal val PanelSoft: Color @Composable get() = LocalDesktopPalette.current.surfaceElevated
internal val Line: Color @Composable get() = LocalDesktopPalette.current.line
internal val OfficeInk: Color @Composable get() = LocalDesktopPalette.current.ink
internal val OfficeMuted: Color @Composable get() = LocalDesktopPalette.current.muted
/**
 * Same source as OfficeMuted, so both change together.
 */
internal val TextMuted: Color @Composable get() = LocalDesktopPalette.current.muted
/**
 * Reads cardBorder, not line, so it can differ from Line.
 */
internal val OfficeLine: Color @Composable get() = LocalDesktopPalette.current.cardBorder
internal val Green: Color @Composable get() = LocalDesktopPalette.current.positive
internal val Amber: Color @Composable get() = LocalDesktopPalette.current.warning
internal val Blue: Color @Composable get() = LocalDesktopPalette.current.info
/**
 * Plain constant, not composable: identical across all themes.
 */
internal val ChipRadius = 8.dp
