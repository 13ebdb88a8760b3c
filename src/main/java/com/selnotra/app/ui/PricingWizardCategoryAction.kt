/*
 * A zero-argument action bound to one pricing category. Invoking it forwards the callback, the
 * shared stage state and the category to pricingWizardOpenSection.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

internal class PricingWizardCategoryAction(
    private val category: PricingAuditCategory,
    private val openCategory: (PricingAuditCategory) -> Unit,
    private val stage: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        pricingWizardOpenSection(openCategory, this.stage, this.category)
    }
}
