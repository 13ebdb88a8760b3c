/*
 * Renders one machine-profile row of a lazy list as a WizardChoice with the model as title, a
 * kind-based summary and a selected flag. The wizard's state holders are given once at
 * construction and shared by all rows, and a row's click passes them with its profile to
 * ApplyMachineDefaults.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile

/**
 * 機種選択 LazyColumn の各アイテム。プロファイル名・種別要約・選択状態を
 * [WizardChoice] へ渡す。
 */
public class EquipmentWizardItemContent(
    private val items: List<MachineProfile>,
    private val machine: MutableState<MachineProfile?>,
    private val toolQuantities: SnapshotStateMap<String, String>,
    private val daylight: MutableState<String>,
    private val throatDepth: MutableState<String>,
    private val backgaugeTravel: MutableState<String>,
    private val backgaugeFinger: MutableState<String>,
    private val sideFrameGap: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must match items.size.
        val profile = items[index]
        // Lasers and tube lasers show power and thickness; press brakes force and working length.
        val summary = if (profile.kind != MachineKind.PRESS_BRAKE) {
            "${profile.kind.label} · ${profile.laserPowerKw} kW · bis ${profile.maxThicknessMm} mm"
        } else {
            "Kantpresse · ${profile.forceTons} t · ${profile.workingLengthMm} mm"
        }
        // Uses ==, so selection follows MachineProfile equality, and while no machine is chosen
        // (null) no row is selected.
        val isSelected = machine.value == profile
        // The click handler is remembered per profile only, so replacing a state holder later
        // would leave it holding the old one.
        WizardChoice(
            title = profile.model,
            subtitle = summary,
            selected = isSelected,
            onClick = remember(profile) {
                ApplyMachineDefaults(
                    profile,
                    toolQuantities,
                    machine,
                    daylight,
                    throatDepth,
                    backgaugeTravel,
                    backgaugeFinger,
                    sideFrameGap,
                )
            },
        )
    }
}
