/*
 * Renders one maker row of a lazy list as a wizard choice that shows how many models and in-stock
 * machines the maker has. Tapping the row opens the machine-family page for that maker. Before
 * switching, it pushes the current page onto the shared stack and clears the tooling, message and
 * family selections.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile

internal class MakerItemContent(
    private val items: List<String>,
    private val kindMachines: List<MachineProfile>,
    private val machines: List<MachineProfile>,
    private val catalogKind: MutableState<MachineKind?>,
    private val catalogMaker: MutableState<String?>,
    private val selectedCatalogTooling: MutableState<String?>,
    private val machineMessage: MutableState<String?>,
    private val stack: MutableState<List<SettingsPage>>,
    private val page: MutableState<SettingsPage>,
    private val catalogFamily: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val maker = items[index]
        val makerMachines = kindMachines.filter { it.maker == maker }
        // Stock counts only machines of the currently selected kind with a positive quantity; for
        // example, matching quantities 2, 0 and 1 give 2.
        val inventoryCount = machines.count { it.maker == maker && it.kind == catalogKind.value && it.quantity > 0 }
        // The stock part is dropped at zero, so only the model count shows.
        WizardChoice(maker, listOfNotNull(
            LF("{0} Modelle", makerMachines.size.toString()),
            inventoryCount.takeIf { it > 0 }?.let { LF("{0} im Bestand", it.toString()) }
        ).joinToString(" · "), onClick = remember(maker, makerMachines) { { catalogMaker.value = maker; selectedCatalogTooling.value = null; machineMessage.value = null; stack.value = stack.value + page.value; page.value = SettingsPage.MACHINE_FAMILIES; catalogFamily.value = null } })
    }
}
