package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.ToolSetup
import com.selnotra.app.domain.withoutSpecialProcessConfirmation

/**
 * On step 4, for non-tube parts using catalog machines, seeds the machine/tool selection once with
 * [bestCombination] and marks it as suggested. The [autoPicked] flag keeps this from repeating; a machine and tool
 * Technik chose on step 4 (USER_SELECTED) are never replaced.
 */
internal fun checkScreenAutoPick(
    bestCombination: Pair<Int, Int>?,
    step: Int,
    isTube: Boolean,
    usingCatalogMachines: Boolean,
    draft: QuoteDraft,
    availableMachines: List<MachineProfile>,
    availableTools: List<ToolSetup>,
    onDraft: (QuoteDraft) -> Unit,
    autoPicked: MutableState<Boolean>
) {
    if (step == 4 && !isTube && !autoPicked.value && bestCombination != null && usingCatalogMachines &&
        draft.toolOrigin != "USER_SELECTED") {
        // The flag is set before comparing, so the pick is spent even when the draft already
        // matches and nothing is sent.
        autoPicked.value = true
        if (draft.machineIndex != bestCombination.first || draft.toolIndex != bestCombination.second) {
            // An index outside either list still gets stored, but its name is left empty.
            val bestMachine = availableMachines.getOrNull(bestCombination.first)
            val bestTool = availableTools.getOrNull(bestCombination.second)
            // A changed machine or tool drops any special process confirmation.
            onDraft(withoutSpecialProcessConfirmation(draft.copy(
                machineIndex = bestCombination.first,
                toolIndex = bestCombination.second,
                decisionMachineLabel = bestMachine?.let { "${it.maker} ${it.model}" } ?: "",
                decisionToolLabel = bestTool?.name ?: "",
                toolOrigin = "SUGGESTED"
            )))
        }
    }
}
