/*
 * Holds fixed release metadata as compile-time constants, and label() joins the version name and
 * code into one display string.
 */
package com.selnotra.app.domain

object AppRelease {
  const val APPLICATION_ID: String = "com.selnotra.app"
  const val VERSION_NAME: String = "3.0.10"
  const val VERSION_CODE: Int = 39
  const val AGE_RATING: String = "4+"
  const val VENDOR: String = "SelnoTra"

  /**
   * For example, "SelnoTra 3.0.10 (39)".
   */
  fun label(): String = "SelnoTra $VERSION_NAME ($VERSION_CODE)"
}
