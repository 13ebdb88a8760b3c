package com.selnotra.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Every color role is a required constructor parameter with no default, so each palette must set
 * all of them; copy() can derive variants that change only some.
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
