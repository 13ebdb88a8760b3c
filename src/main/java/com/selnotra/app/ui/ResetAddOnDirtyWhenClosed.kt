package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

// Zustand der Aufschlag-Seite: ist die Seite nicht mehr offen, zählt kein
// ungespeicherter Bearbeitungsstand mehr.
internal fun resetAddOnDirtyWhenClosed(
    addOnsOpenState: MutableState<Boolean>,
    addOnDirtyState: MutableState<Boolean>,
) {
    // Only a closed page clears the flag; while the page is open, it stays unchanged.
    if (!addOnsOpenState.value) {
        addOnDirtyState.value = false
    }
}
