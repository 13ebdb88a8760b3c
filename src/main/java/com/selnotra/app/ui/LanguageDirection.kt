package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Observable flag telling whether the selected language is written right to
 * left.
 */
object LanguageDirection {
    // Language codes that are treated as right-to-left.
    private val RTL_CODES = setOf("ar")

    val rtl: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Exact, case-sensitive match: only "ar" sets rtl, so "AR" or "ar-EG" leave it false.
     */
    fun set(code: String) {
        rtl.value = code in RTL_CODES
    }
}
