package com.selnotra.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable holder for whether the license gate uses its dark colors. Off by default.
 */
object LicenseGateColors {
    /**
     * Snapshot state, so composables that read dark recompose when it is assigned.
     */
    var dark by mutableStateOf(false)
}
