/*
 * Builds the click callback for desktop navigation items. It captures the shared Compose state
 * holders, the server client with its coroutine scope, and the offline store, then hands them to
 * navigate together with the chosen item.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AppScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Returns a lambda so callers can create it once and give it to navigation controls. The
 * MutableState holders themselves are passed, not their values, so navigate sees and can change
 * current state on each click. Every argument goes by position, so this order must match
 * navigate's parameter order.
 */
internal fun desktopNavHandler(
    requestImport: () -> Unit,
    addOnsOpen: MutableState<Boolean>,
    addOnDirty: MutableState<Boolean>,
    pendingAddOnLeave: MutableState<(() -> Unit)?>,
    navKey: MutableState<String>,
    customersOpen: MutableState<Boolean>,
    invoicesOpen: MutableState<Boolean>,
    addOnSendError: MutableState<String>,
    qaServer: QaShopApi,
    serverScope: CoroutineScope,
    qaSession: MutableState<QaShopApi.Session?>,
    offlineStore: OfflineStore,
    customerAddOnCatalog: MutableState<AddOnCatalog?>,
    customerAddOnLoadError: MutableState<String?>,
    addOnServerMessage: MutableState<String>,
    orderScope: MutableState<DesktopOrderScope>,
    settingsStart: MutableState<SettingsPage>,
    pricingCheckStart: MutableState<Boolean>,
    showImportChooser: MutableState<Boolean>,
    navTick: MutableState<Int>,
    screen: MutableState<AppScreen>,
): (DesktopNavItem) -> Unit = { nav ->
    navigate(
        requestImport,
        addOnsOpen,
        addOnDirty,
        pendingAddOnLeave,
        navKey,
        customersOpen,
        invoicesOpen,
        addOnSendError,
        qaServer,
        serverScope,
        qaSession,
        offlineStore,
        customerAddOnCatalog,
        customerAddOnLoadError,
        addOnServerMessage,
        orderScope,
        settingsStart,
        pricingCheckStart,
        showImportChooser,
        navTick,
        screen,
        nav,
    )
}
