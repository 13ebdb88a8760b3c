package com.selnotra.app.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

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
