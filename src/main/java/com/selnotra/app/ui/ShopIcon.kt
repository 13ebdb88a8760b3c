/*
 * Enumerates thirteen icon kinds, from CUSTOMER to FILE, in declared order.
 */
package com.selnotra.app.ui

internal enum class ShopIcon {
    CUSTOMER, OFFICE, TECHNIK, PART, LASER, BEND, MONEY, DATE, CAMERA, MACHINE, USERS, ORDERS, FILE
}
