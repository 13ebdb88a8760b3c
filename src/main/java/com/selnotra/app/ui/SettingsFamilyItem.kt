/*
 * Renders one row of a lazy list of machine families: the family name at the given index, how many
 * of the maker's catalog models fall into it, and how many stocked machines match. Maker, kind,
 * family, message and navigation state are shared through the MutableState holders passed in, and
 * a tap hands them to selectFamily.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile

internal class SettingsFamilyItem(
    private val items: List<String>,
    private val makerMachines: List<MachineProfile>,
    private val machines: List<MachineProfile>,
    private val catalogMaker: MutableState<String?>,
    private val catalogKind: MutableState<MachineKind?>,
    private val catalogFamily: MutableState<String?>,
    private val machineMessage: MutableState<String?>,
    private val stack: MutableState<List<SettingsPage>>,
    private val page: MutableState<SettingsPage>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val fam = items[index]
        val count = makerMachines.count { machineFamily(it.model) == fam }
        // Counts saved machines only if they have the current maker and kind, a quantity above
        // zero, and a model listed in makerMachines under this family, so a machine with quantity
        // 0 adds nothing.
        val saved = machines.count {
            it.maker == catalogMaker.value && it.kind == catalogKind.value &&
                it.quantity > 0 && makerMachines.any { m -> m.model == it.model && machineFamily(m.model) == fam }
        }
        WizardChoice(
            title = fam,
            subtitle = "${LF("{0} Modelle", "$count")}${if (saved > 0) " · " + LF("{0} im Bestand", "$saved") else ""}",
            onClick = { selectFamily(fam, catalogFamily, machineMessage, stack, page) },
        )
    }
}
