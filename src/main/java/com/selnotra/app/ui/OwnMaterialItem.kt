/*
 * Lists each company-owned material as a WizardChoice. The subtitle shows its group, its density
 * and a note that the value is the company's own entry. Clicking a row uses OpenOwnMaterial, which
 * gets the editing-state holder and the settings page stack and current page, so it can start
 * editing.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.OwnMaterials

internal fun LazyListScope.ownMaterialItems(
    ownMaterials: List<OwnMaterials.OwnMaterial>,
    editingOwnMaterial: MutableState<String?>,
    stack: MutableState<List<SettingsPage>>,
    page: MutableState<SettingsPage>
) {
    // The density is turned into text and its dot is replaced by a comma, so 7.85 is shown as
    // "7,85".
    items(ownMaterials) { own ->
        WizardChoice(
            own.name,
            LF(
                "{0} · {1} kg/dm³ · eigene Angabe des Betriebs – bearbeiten",
                L(own.group),
                own.densityKgDm3.toString().replace('.', ',')
            ),
            onClick = OpenOwnMaterial(own, editingOwnMaterial, stack, page),
        )
    }
}
