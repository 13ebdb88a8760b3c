/*
 * File-private grouping of a title, body text, badge text and tone color.
 */
package com.selnotra.app.ui

import androidx.compose.ui.graphics.Color

private data class Heading(
    val title: String,
    val body: String,
    val badge: String,
    val tone: Color
)
