package com.selnotra.app.ui

import com.selnotra.app.domain.L

/**
 * Splits at the first ": " only, so "a: b: c" keeps "b: c" as its value.
 */
internal object OrderStatusItemFormatter : (String) -> CharSequence {
    override fun invoke(item: String): CharSequence {
        val displayed = LR(item)
        // Untranslated "label: value" items are localized part by part.
        return displayed.takeUnless { it == item && item.contains(": ") }
            ?: "${L(item.substringBefore(": "))}: ${LR(item.substringAfter(": "))}"
    }
}
