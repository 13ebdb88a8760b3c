/*
 * Pairs a text label and a Compose color with an integer count.
 */
package com.selnotra.app.ui

import androidx.compose.ui.graphics.Color

private data class ParkVerdict(val label: String, val color: Color, val open: Int)
