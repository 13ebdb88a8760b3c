/*
 * Shows a cents-per-kg rate as German euros per kg, e.g. 250.0 gives "2,50 €/kg"; null gives the
 * FEHLT text.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.L
import java.util.Locale

internal object RateFormatter : (Double?) -> String {
    override fun invoke(ratePerKgCents: Double?): String = ratePerKgCents?.let { "%.2f €/kg".format(Locale.GERMANY, it / 100.0) } ?: L("FEHLT")
}
