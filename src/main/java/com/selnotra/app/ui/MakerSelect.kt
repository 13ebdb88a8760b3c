/*
 * Click callback that records the given name as the wizard's selected maker.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

internal class MakerSelect(
    private val name: String,
    private val makerState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setWizardMaker(makerState, name)
    }
}
