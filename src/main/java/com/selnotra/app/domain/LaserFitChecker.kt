/*
 * Checks whether a quote's cutting step can run on a laser and returns a TechnicalCheck with a
 * German label. matching takes ShopTimeCalculator's pick. It falls back to the first catalog laser
 * only when the draft has no decision machine label. check compares that pick with the shop's own
 * active lasers to choose PASS, REVIEW or FAIL.
 */
package com.selnotra.app.domain

object LaserFitChecker {
    fun matching(draft: QuoteDraft, machines: List<MachineProfile>): MachineProfile? =
        ShopTimeCalculator.pickLaser(draft, machines)
            ?: if (draft.decisionMachineLabel.isBlank()) CatalogFit.lasers(draft).firstOrNull() else null

    fun check(draft: QuoteDraft, machines: List<MachineProfile>): TechnicalCheck {
        if (!draft.processScope.includesCut) {
            return TechnicalCheck("Laser", "Schneiden nicht angefragt", CheckLevel.PASS)
        }
        val lasers = machines.filter { it.kind == MachineKind.LASER && it.quantity > 0 && it.active }
        val catalog = matching(draft, machines)
        // Comma decimals are accepted; unparseable or empty sizes become 0, which the FAIL message
        // later reports as unknown.
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val w = draft.geometryWidthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val h = draft.geometryHeightMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val blank = draft.bendLengthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        // The largest of width, height and blank length, e.g. 1200, 800, 1500 gives 1500.
        val worst = maxOf(w, h, blank)
        return when {
            // Without a usable own laser, a catalog fit still gives REVIEW rather than FAIL.
            lasers.isEmpty() && catalog != null -> TechnicalCheck(
                "Laser",
                "Kein eigener Laser · Katalog ${catalog.maker} ${catalog.model} · ${"%.0f".format(catalog.laserPowerKw)} kW · bis ${GeometryFormat.mm(catalog.maxThicknessMm)} mm",
                CheckLevel.REVIEW
            )
            lasers.isEmpty() -> TechnicalCheck("Laser", "Kein aktiver Laser im Betrieb und kein Katalogmodell passt zu Dicke/Format.", CheckLevel.FAIL)
            catalog == null -> TechnicalCheck("Laser", "Kein Laser passt zu ${if (thickness > 0) "${draft.thicknessMm} mm" else "unbekannter Dicke"} und ${if (worst > 0) "${worst.toInt()} mm" else "unbekannter"} Blechgröße", CheckLevel.FAIL)
            else -> {
                val label = "${catalog.maker} ${catalog.model} · ${catalog.laserPowerKw} kW · bis ${catalog.maxThicknessMm} mm · Bett ${catalog.workingLengthMm} mm"
                // Own lasers are matched by maker and model only, and only those that are active
                // with quantity above zero count.
                val inProduction = lasers.any { it.maker == catalog.maker && it.model == catalog.model }
                TechnicalCheck("Laser", label, if (inProduction) CheckLevel.PASS else CheckLevel.REVIEW)
            }
        }
    }
}
