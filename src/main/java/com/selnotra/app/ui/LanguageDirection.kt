package com.selnotra.app.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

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

/**
 * Wraps Compose content with the layout direction chosen by [LanguageDirection]:
 * right-to-left when its `rtl` state is set, left-to-right otherwise.
 */
@Composable
fun ProvideLanguageDirection(content: @Composable () -> Unit) {
    // The direction is read from rtl during composition, so a change appears on screen only once
    // this scope recomposes.
    CompositionLocalProvider(
        LocalLayoutDirection provides if (LanguageDirection.rtl.value) LayoutDirection.Rtl else LayoutDirection.Ltr,
        content = content,
    )
}

/**
 * Applies [colorScheme] through MaterialTheme and nests [ProvideLanguageDirection]
 * inside, so the content gets both the theme and the language's layout direction.
 */
@Composable
fun LanguageTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colorScheme) {
        // Only content sees the provided direction; MaterialTheme itself composes under the
        // surrounding one.
        ProvideLanguageDirection(content)
    }
}
