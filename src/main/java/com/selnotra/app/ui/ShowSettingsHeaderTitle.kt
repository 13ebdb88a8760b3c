package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.AppScreen

// Auf der Einstellungen-Seite zeigt der Seitenkopf den Titel „Einstellungen".
internal fun showSettingsHeaderTitle(
    screenState: MutableState<AppScreen>,
    settingsHeaderTitleState: MutableState<String>,
) {
    // Only SETTINGS writes the title; other screens leave the previous value untouched.
    if (screenState.value == AppScreen.SETTINGS) {
        settingsHeaderTitleState.value = "Einstellungen"
    }
}
