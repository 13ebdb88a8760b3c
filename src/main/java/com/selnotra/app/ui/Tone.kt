/*
 * Four colour tones, declared private, so usable only within this file.
 */
package com.selnotra.app.ui

private enum class Tone {
    ORANGE,
    BLUE,
    GREEN,
    GRAY,
}
