/*
 * Defines the account roles and maps each one to a UserMode and a German display label.
 */
package com.selnotra.app.domain

enum class AppUserRole {
  CUSTOMER,
  EMPLOYEE,
  OWNER;

  fun mode(): UserMode =
    when (this) {
      CUSTOMER -> UserMode.CUSTOMER
      EMPLOYEE -> UserMode.EMPLOYEE
      OWNER -> UserMode.OWNER
    }

  fun label(): String =
    when (this) {
      CUSTOMER -> "Kunde"
      EMPLOYEE -> "Mitarbeiter"
      OWNER -> "Technik"
    }

  companion object {
    /**
     * Matches the name in any case; null or unrecognised input yields CUSTOMER.
     */
    fun fromStored(raw: String?): AppUserRole =
      entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: CUSTOMER
  }
}
