/*
 * Saves the pricing rules when the effect is disposed. It saves only if the latest rules differ
 * from the baseline, so closing without edits triggers no save.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.selnotra.app.domain.PricingRules

class PricingWizardDisposable(
    private val lastSaved: Array<PricingRules?>,
    private val onSave: (PricingRules) -> Unit,
    private val latestValues: State<PricingRules>,
    private val latestInitial: State<PricingRules>
) : DisposableEffectResult {
    override fun dispose() {
        val rules = pricingWizardLatestValues(this.latestValues)
        // lastSaved acts as a one-slot mutable holder. When it is empty, the latest initial rules
        // serve as the baseline.
        val baseline = lastSaved[0] ?: pricingWizardLatestInitial(this.latestInitial)
        if (rules != baseline) {
            this.onSave(pricingWizardLatestValues(this.latestValues))
        }
    }
}
