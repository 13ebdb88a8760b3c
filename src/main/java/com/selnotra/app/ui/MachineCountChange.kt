package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.withTypicalEnvelope

internal class MachineCountChange(
    private val onMachines: (List<MachineProfile>) -> Unit,
    private val machines: List<MachineProfile>,
    private val catalog: MachineProfile,
    private val selectedCatalogTooling: MutableState<String?>,
    private val machineMessage: MutableState<String?>,
) : (Int) -> Unit {
    // A count of zero or less clears matching machines; otherwise existing entries are updated or the catalog machine is appended.
    override fun invoke(qty: Int) {
        onMachines(
            when {
                qty <= 0 ->
                    machines.map { m ->
                        if (m.maker == catalog.maker &&
                            m.model == catalog.model &&
                            m.kind == catalog.kind
                        ) {
                            m.copy(quantity = 0)
                        } else {
                            m
                        }
                    }

                // An entry with the same maker, model and kind is updated in place, so a repeated
                // count never appends a duplicate.
                machines.any { m ->
                    m.maker == catalog.maker && m.model == catalog.model && m.kind == catalog.kind
                } ->
                    machines.map { m ->
                        if (m.maker == catalog.maker && m.model == catalog.model && m.kind == catalog.kind) {
                            // The typical envelope fills only missing values before the new
                            // quantity is set.
                            withTypicalEnvelope(m).copy(
                                quantity = qty,
                            )
                        } else {
                            m
                        }
                    }

                else ->
                    machines +
                        withTypicalEnvelope(catalog).copy(
                            quantity = qty,
                        )
            },
        )
        // The catalog's tooling system is stored whether the machine was saved or cleared.
        settingsScreenSetCatalogTooling(selectedCatalogTooling, catalog.toolingSystem)
        settingsScreenSetMachineMessage(
            machineMessage,
            if (qty <= 0) "Entfernt: ${catalog.model}" else "Gespeichert: ${catalog.model} × $qty",
        )
    }
}
