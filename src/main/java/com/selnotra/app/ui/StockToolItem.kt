package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.ToolSetup

@JvmSuppressWildcards
class StockToolItem(
    private val items: List<*>,
    private val tools: List<*>,
    private val onTools: (List<ToolSetup>) -> Unit,
    private val toolMessageDelegate: MutableState<String?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Must stay paired with the endReplaceGroup call below.
        composer.startReplaceGroup(445001937)
        val catalogTool = items[index] as ToolSetup
        // Uses the quantity already saved for a tool with the same name. The first match wins, and
        // it is 0 when none is saved.
        val savedQty = (tools.firstOrNull { (it as ToolSetup).name == catalogTool.name } as ToolSetup?)?.quantity ?: 0
        // Keeps the text after the last '·', so "Set · Punch" shows "Punch". A name without '·'
        // stays whole.
        val displayName = catalogTool.name.substringAfterLast('·').trim()
        // Used when catalogToolSubtitle gives null.
        val spec = catalogToolSubtitle(catalogTool) ?: "${catalogTool.toolingSystem} · ${catalogTool.availableLengthMm} mm"
        // The save action is remembered until onTools, tools or the catalog tool changes
        val invalid = composer.changed(onTools) or composer.changedInstance(tools) or composer.changedInstance(catalogTool)
        val cached = composer.rememberedValue()
        @Suppress("UNCHECKED_CAST")
        val action: (Int) -> Unit = if (!invalid && cached !== Composer.Empty) {
            cached as (Int) -> Unit
        } else {
            stockToolAction36(onTools = onTools, tools = tools, catalogTool = catalogTool, toolMessage = toolMessageDelegate)
                .also { composer.updateRememberedValue(it) }
        }
        StockSaveRow(displayName, spec, savedQty, action, composer, 0)
        composer.endReplaceGroup()
    }
}
