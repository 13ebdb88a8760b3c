package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

@JvmSuppressWildcards
class WizardGroupItem(
    private val items: List<*>,
    private val selectedDieGroupDelegate: MutableState<String?>,
    private val toolMessageDelegate: MutableState<String?>,
    private val stackDelegate: MutableState<Boolean?>,
    private val pageDelegate: MutableState<Int?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Every item must be a String, or the cast throws.
        val group = items[index] as String
        composer.startReplaceGroup(389248731)
        // The click action is remembered until the group changes
        val invalid = composer.changed(group)
        val cached = composer.rememberedValue()
        @Suppress("UNCHECKED_CAST")
        val onClick: () -> Unit = if (!invalid && cached !== Composer.Empty) {
            cached as () -> Unit
        } else {
            // The action captures the current delegates, but only a group change rebuilds it. A
            // remembered action keeps the delegates it was first built with.
            wizardGroupAction38(group, selectedDieGroupDelegate, toolMessageDelegate, stackDelegate, pageDelegate)
                .also { composer.updateRememberedValue(it) }
        }
        // The default mask 4 leaves the selected flag at its default value
        WizardChoice(group, "", false, onClick, composer, 0x30, 4)
        composer.endReplaceGroup()
    }
}
