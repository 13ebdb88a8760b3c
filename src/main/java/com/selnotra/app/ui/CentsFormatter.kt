/*
 * Turns cents into a German-style euro string with four decimals, e.g. 12345.0 gives "123,4500 €";
 * null gives the localized FEHLT text.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.L
import java.util.Locale

internal object CentsFormatter : (Double?) -> String {
    override fun invoke(cents: Double?): String = cents?.let { "%.4f €".format(Locale.GERMANY, it / 100.0) } ?: L("FEHLT")
}
