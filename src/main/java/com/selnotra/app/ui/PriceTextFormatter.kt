/*
 * Fills a price template through LF, passing the values array as separate arguments.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.LF

internal object PriceTextFormatter : (String, Array<String>) -> String {
    override fun invoke(template: String, values: Array<String>): String = LF(template, *values)
}
