/*
 * Sealed set of five navigation targets, so exhaustive `when` branches must handle each one.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.AppScreen

sealed interface DesktopNavTarget {
    /**
     * Defaults give all orders, the settings hub and no pricing check, so Open(screen) needs only
     * a screen.
     */
    data class Open(val screen: AppScreen, val orders: DesktopOrderScope = DesktopOrderScope.ALL, val settings: SettingsPage = SettingsPage.HUB, val pricingCheck: Boolean = false) : DesktopNavTarget
    data object Import : DesktopNavTarget
    data object Customers : DesktopNavTarget
    data object AddOns : DesktopNavTarget
    data object Invoices : DesktopNavTarget
}
