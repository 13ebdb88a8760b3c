/*
 * Enumerates the app's distinct screens as fixed constants.
 */
package com.selnotra.app.domain

enum class AppScreen {
  DASHBOARD,
  CHECK,
  QUOTE,
  ORDERS,
  SETTINGS,
  OPTIONS,
  USERS,
}
