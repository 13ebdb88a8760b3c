/*
 * Renders the quantity card for the tool at a list index, with edits written back to the shared
 * map.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selnotra.app.domain.ToolSetup

/** One tool quantity row; a tool without a stored count shows 0. */
class ToolQuantityItem(
    private val items: List<ToolSetup>,
    private val toolQuantities: SnapshotStateMap<String, String>,
    private val errorState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val candidate = items[index]
        // Reading the snapshot map here recomposes the row when its entry changes. The edit
        // handler is remembered per tool.
        ToolQuantityCard(
            tool = candidate,
            quantity = toolQuantities[candidate.name] ?: "0",
            onQuantityChange = remember(candidate) { ToolQuantityEdit(toolQuantities, candidate, errorState) },
        )
    }
}
