package com.selnotra.app.ui

import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.ProcessMachineCatalog
import com.selnotra.app.domain.machineCatalog

/**
 * The machine catalog of the settings: press brakes and lasers, then the tube lasers and punches of
 * ProcessMachineCatalog as the park stores them for TubeLaser and Punching (profile limit, wall or
 * sheet thickness, tube or table length, laser power, force in tonnes). A null capacity stays 0, no limit.
 */
internal val settingsMachineCatalog: List<MachineProfile> = machineCatalog +
    listOf(MachineKind.TUBE_LASER, MachineKind.PUNCH).flatMap { kind ->
        ProcessMachineCatalog.makers(kind).flatMap { ProcessMachineCatalog.models(kind, it) }
    }.map { e ->
        MachineProfile(
            e.maker, e.model, e.forceTons, e.maxLengthMm ?: 0, 0, kind = e.kind, laserPowerKw = e.powerKw ?: 0.0,
            maxThicknessMm = e.maxThicknessMm ?: 0.0, maxProfileMm = e.profileLimitMm ?: 0.0,
        )
    }
