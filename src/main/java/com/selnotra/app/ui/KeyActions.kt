/*
 * Modifiers that run a callback on an Enter or Escape key-down, using preview events so this node
 * sees the key before its focused child.
 */
package com.selnotra.app.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

fun Modifier.onEnterKey(action: () -> Unit): Modifier =
    this.onPreviewKeyEvent { event ->
        if (
            event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        ) {
            action()
            // True consumes the key-down so children never get it.
            true
        } else {
            false
        }
    }

fun Modifier.onEscapeKey(action: () -> Unit): Modifier =
    this.onPreviewKeyEvent { event ->
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            action()
            true
        } else {
            false
        }
    }
