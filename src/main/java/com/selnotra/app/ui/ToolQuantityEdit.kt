/*
 * Quantity-field callback for one tool, keyed by the tool's name.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selnotra.app.domain.ToolSetup

/** Stores the edited quantity and clears the wizard error. */
internal class ToolQuantityEdit(
    private val toolQuantities: SnapshotStateMap<String, String>,
    private val candidate: ToolSetup,
    private val errorState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // The raw text is stored unparsed, even when empty or non-numeric. Tools that share a name
        // share one entry.
        toolQuantities[candidate.name] = text
        setEquipmentError(errorState, "")
    }
}
