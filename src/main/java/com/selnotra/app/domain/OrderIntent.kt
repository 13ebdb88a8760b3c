/*
 * Defines three order intents as strings: quote, direct and manual.
 */
package com.selnotra.app.domain

object OrderIntent {
    const val QUOTE = "QUOTE"
    const val DIRECT = "DIRECT"
    const val MANUAL = "MANUAL"
}
