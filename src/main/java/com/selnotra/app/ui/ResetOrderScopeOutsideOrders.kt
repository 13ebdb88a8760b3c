package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.AppScreen

// Setzt die Bestellungs-Übersicht zurück auf den Standard „Alle", sobald eine
// andere Seite als die Bestellungen angezeigt wird.
internal fun resetOrderScopeOutsideOrders(
    screenState: MutableState<AppScreen>,
    orderScopeState: MutableState<DesktopOrderScope>,
) {
    // On ORDERS the chosen scope is kept; any other screen forces ALL, whatever was chosen before.
    if (screenState.value != AppScreen.ORDERS) {
        orderScopeState.value = DesktopOrderScope.ALL
    }
}
