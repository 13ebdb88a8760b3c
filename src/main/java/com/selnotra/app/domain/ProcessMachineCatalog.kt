/*
 * Holds a fixed, in-memory catalog of tube-laser and punch machines, built when the object is
 * first accessed, and answers lookups by machine kind and maker. Two private builders turn each
 * model's figures into ProcessCatalogEntry values. tube fans one model out into one entry per
 * laser power, and punch makes a single entry and derives its combi flag. Both lists are filled in
 * declaration order, and entries, makers and models only read them, so every result keeps that
 * order. Any kind other than the two catalogued ones gets empty results from all three lookups.
 */
package com.selnotra.app.domain

/** Laser-tube and punch machines with their published capacities. */
object ProcessMachineCatalog {

    /**
     * Base page addresses reused by several entries below. Each use appends a model-specific path,
     * either through a string template or with the + operator, and both produce the same
     * concatenated string.
     */
    private const val TRUMPF_TUBE = "https://www.trumpf.com/en_CA/products/machines-systems/laser-tube-cutting-machines/"
    private const val BLM = "https://www.blmgroup.com/en-us/lasertube/"
    private const val TRUMPF_PUNCH = "https://www.trumpf.com/en_CA/products/machines-systems/punching-machines/"
    private const val TRUMPF_COMBI = "https://www.trumpf.com/en_CA/products/machines-systems/punch-laser-machines/"
    private const val AMADA = "https://www.amada.eu/uk-en/products/machines-and-automation/"
    /**
     * Shared by three machine families below. Only the calls that pass true as the last argument
     * become combis, and none of them supplies a laser power, so the explicit flag is what marks
     * them.
     */
    private const val PRIMA = "https://www.primapower.com/en/technologies/punching-shearing-combi/"
    private const val LVD = "https://www.lvdgroup.com/en/punch-presses/"
    private const val EUROMAC = "https://www.euromac.com/en/sheet-metal-forming-machines/cnc-punching-machines/"
    private const val BOSCHERT = "https://boschert.de/index.php/de/blechbearbeitung/stanzmaschinen/"
    private const val MURATEC = "https://www.muratec.com/sm/products/"

    /** Expands one tube-laser model into an entry per laser power in [kw]. */
    private fun tube(
        maker: String, model: String, kw: List<Double>, round: Double?,
        edge: Double?, wall: Double?, length: Int?, url: String,
    ) = kw.map { ProcessCatalogEntry(MachineKind.TUBE_LASER, maker, "$model · ${TubeProfile.mm(it)} kW",
        it, round, edge, wall, length, null, null, null, false, url) }

    // A machine with a laser source always counts as a combi.
    private fun punch(
        maker: String, model: String, kn: Int?, thickness: Double?, x: Int?, y: Int?,
        hits: Int?, url: String, laserKw: Double? = null, combi: Boolean = false,
    ) = ProcessCatalogEntry(MachineKind.PUNCH, maker, model, laserKw, null, null,
        thickness, x, y, kn, hits, combi || laserKw != null, url)

    /**
     * Filled by addAll in the order of the calls below, so each model's power variants sit next to
     * each other, in the order of their kw list. With the power counts given, the list holds 35
     * entries.
     */
    val tubeLasers: List<ProcessCatalogEntry> = buildList {
        // TRUMPF TruLaser Tube
        addAll(tube("TRUMPF", "TruLaser Tube 3000 fiber", listOf(2.0, 3.0), 152.0, 152.0, 8.0, 6500,
            "$TRUMPF_TUBE" + "trulaser-tube-3000/"))
        // The same model needs two calls because the wall argument depends on power. The 4.0 kW
        // entry gets 10.0 and the 6.0 kW entry from the next call gets 14.0; putting both powers
        // in one kw list would give them the same wall value.
        addAll(tube("TRUMPF", "TruLaser Tube 5000 fiber", listOf(4.0), 152.0, 152.0, 10.0, 6500,
            "$TRUMPF_TUBE" + "trulaser-tube-5000/"))
        // Its label repeats the model name of the previous call. The two resulting entries
        // therefore differ only in the power suffix of the label, the power value and the wall
        // value.
        addAll(tube("TRUMPF", "TruLaser Tube 5000 fiber", listOf(6.0), 152.0, 152.0, 14.0, 6500,
            "$TRUMPF_TUBE" + "trulaser-tube-5000/"))
        // Two powers in kw yield two entries. They share every capacity figure and the page, and
        // differ only in the power value and the label suffix built from it.
        addAll(tube("TRUMPF", "TruLaser Tube 7000 fiber", listOf(6.0, 9.0), 254.0, 254.0, 14.0, 12500,
            "$TRUMPF_TUBE" + "trulaser-tube-7000/"))

        // Bystronic ByTube
        addAll(tube("Bystronic", "ByTube Star 130", listOf(3.0, 4.0), 130.0, 130.0, null, 8500,
            "https://www.bystronic.com/deu/en/t/tube-laser-cutting-bytube-star-130"))
        // Round and edge are passed separately and may differ, here 305.0 against 260.0. The null
        // wall passes straight through to the entry unchanged, as in every call of this group.
        addAll(tube("Bystronic", "ByTube Star 330", listOf(6.0, 10.0), 305.0, 260.0, null, 12800,
            "https://www.bystronic.com/che/en/t/tube-laser-cutting-bytube-star-330"))

        // Mazak
        addAll(tube("Mazak", "FT-150 FIBER", listOf(3.0), 152.0, 125.0, null, 6500,
            "https://www.mazakoptonics.com/moc-en/products/ft-fiber/"))
        // A one-element kw list makes exactly one entry, so the label still carries a power suffix
        // even though the model has a single power.
        addAll(tube("Mazak", "FG-220", listOf(4.0), 220.0, 152.0, null, 8000,
            "https://mazak.com/jp-en/products/fg"))
        addAll(tube("Mazak", "FG-400 NEO", listOf(6.0), 406.0, 305.0, null, 8000,
            "https://www.mazak.com/eu-en/products/fg-neo/"))

        // AMADA
        addAll(tube("AMADA", "ENSIS-3015 RI", listOf(3.0, 6.0, 9.0, 12.0), 220.0, 150.0, 9.0, 6000,
            "https://www.amada.eu/uk-en/products/machines-and-automation/laser-cutting-machines/fibre/ensis-ri"))

        // BLM Group: only the round capacity is recorded, edge stays null.
        addAll(tube("BLM Group", "LT5.10", listOf(1.0, 2.0), 120.0, null, null, 6500,
            "$BLM" + "lt5.10/technical-information"))
        addAll(tube("BLM Group", "LTX", listOf(2.0, 3.0), 140.0, null, null, 6500,
            "$BLM" + "ltx/technical-information"))
        addAll(tube("BLM Group", "LT6", listOf(3.0), 152.4, null, null, 8500,
            "$BLM" + "lt6/technical-information"))
        // Three powers give three entries, each with round 152.4, length 8500 and null edge and
        // wall, differing only in power and label.
        addAll(tube("BLM Group", "LT7", listOf(3.0, 4.0, 5.0), 152.4, null, null, 8500,
            "$BLM" + "lt7/technical-specifications"))
        addAll(tube("BLM Group", "LT8.20", listOf(3.0, 4.0, 5.0, 6.0), 240.0, null, null, 8500,
            "$BLM" + "lt8.20/technical-information"))
        addAll(tube("BLM Group", "LT12", listOf(3.0, 4.0, 5.0), 305.0, null, null, 12500,
            "$BLM" + "lt12/technical-information"))
        addAll(tube("BLM Group", "LT14 FIBER", listOf(5.0, 6.0), 355.0, null, null, 16460,
            "$BLM" + "lt14fiber/technical-information"))
        // The only call in this group that supplies a wall value. Edge stays null as in the rest
        // of the group, so a caller sees round and wall but no edge for this model.
        addAll(tube("BLM Group", "LT24 CO2", listOf(4.0), 610.0, null, 22.0, 18000,
            "$BLM" + "lt14-lt24/technical-information"))
    }

    /**
     * Built with listOf, one element per punch call, so the entry count equals the call count and
     * the order is the listing order. Calls that end in a laser power become combis through
     * punch's rule. Calls that end in null, true are combis with no laser power recorded. Nulls
     * for kn, thickness, x, y or hits pass into the entry unchanged.
     */
    val punches: List<ProcessCatalogEntry> = listOf(
        // TRUMPF TruPunch
        punch("TRUMPF", "TruPunch 1000 · 2500 × 1250", 165, 6.4, 2500, 1250, 600, "https://www.trumpf.com/en_SG/products/machines-systems/punching-machines/trupunch-1000-s05/"),
        punch("TRUMPF", "TruPunch 1000 · 3000 × 1550", 165, 6.4, 3000, 1550, 600,
            "https://headland.au/static/624185d3460f54998676bcfbc6e1b5b0/TRUMPF-technical-data-sheet-TruPunch-1000-S19.pdf"),
        punch("TRUMPF", "TruPunch 2000", 165, 6.4, 2500, 1250, 900, "${TRUMPF_PUNCH}trupunch-2000/"),
        punch("TRUMPF", "TruPunch 3000 · 2500 × 1250", 165, 6.4, 2500, 1250, 600, "${TRUMPF_PUNCH}trupunch-3000/"),
        punch("TRUMPF", "TruPunch 3000 · 3000 × 1550", 165, 6.4, 3000, 1550, 600, "${TRUMPF_PUNCH}trupunch-3000/"),
        punch("TRUMPF", "TruPunch 3000 Delta Drive · 2500 × 1250", 180, 6.4, 2500, 1250, 800, "${TRUMPF_PUNCH}trupunch-3000/"),
        punch("TRUMPF", "TruPunch 3000 Delta Drive · 3000 × 1550", 180, 6.4, 3000, 1550, 690, "${TRUMPF_PUNCH}trupunch-3000/"),
        punch("TRUMPF", "TruPunch 5000 · 2500 × 1250", 220, 8.0, 2500, 1250, 1600, "https://trumpf.com/en_CA/products/machines-systems/punching-machines/trupunch-5000"),
        punch("TRUMPF", "TruPunch 5000 · 3050 × 1550", 220, 8.0, 3050, 1550, 1350, "https://trumpf.com/en_CA/products/machines-systems/punching-machines/trupunch-5000"),
        // TRUMPF TruMatic punch-laser combis
        punch("TRUMPF", "TruMatic 3000 fiber · 2500 × 1250", 180, 6.4, 2500, 1250, 800, "https://trumpf.com/en_GB/products/machines-systems/punch-laser-machines/trumatic-3000-fiber", 3.0),
        punch("TRUMPF", "TruMatic 3000 fiber · 3000 × 1550", 180, 6.4, 3000, 1550, 690, "https://trumpf.com/en_GB/products/machines-systems/punch-laser-machines/trumatic-3000-fiber", 3.0),
        punch("TRUMPF", "TruMatic 5000 · 2500 × 1250", 180, 6.4, 2500, 1250, 800, "${TRUMPF_COMBI}trumatic-5000/", 6.0),
        punch("TRUMPF", "TruMatic 5000 · 3000 × 1550", 180, 6.4, 3000, 1550, 690, "${TRUMPF_COMBI}trumatic-5000/", 6.0),
        punch("TRUMPF", "TruMatic 7000 · 2500 × 1250", 220, 8.0, 2500, 1250, 1200, "${TRUMPF_COMBI}trumatic-7000/", 4.0),
        punch("TRUMPF", "TruMatic 7000 · 3050 × 1550", 220, 8.0, 3050, 1550, 1200, "${TRUMPF_COMBI}trumatic-7000/", 4.0),
        // AMADA
        punch("AMADA", "AE-255NT", 200, null, 1270, 1270, 900, "https://www.amada.eu/uk-en/products/machines-and-automation/punching-machines/ae-nt"),
        punch("AMADA", "AE-2510NT", 200, null, 2500, 1270, 900, "https://www.amada.eu/uk-en/products/machines-and-automation/punching-machines/ae-nt"),
        punch("AMADA", "AE-2610NT", 200, null, 2500, 1525, 900, "https://www.amada.eu/uk-en/products/machines-and-automation/punching-machines/ae-nt"),
        punch("AMADA", "EM-3510ZR", 300, null, 2500, 1275, null, "https://www.amada.eu/uk-en/products/machines-and-automation/punching-machines/em-zr"),
        punch("AMADA", "EM-3612ZR", 300, null, 3050, 1525, null, "https://www.amada.eu/uk-en/products/machines-and-automation/punching-machines/em-zr"),
        punch("AMADA", "EMZ-3510MII / EMK-3510MII", 300, null, 2500, 1270, null, "https://www.amada.eu/uk-en/products/machines-and-automation/punching-machines/em-m2"),
        punch("AMADA", "EMZ-3612MII / EMK-3612MII", 300, null, 3050, 1525, null, "https://www.amada.eu/uk-en/products/machines-and-automation/punching-machines/em-m2"),
        // AMADA punch-laser combis
        punch("AMADA", "ACIES-2515AJe", 300, 6.0, null, null, null,
            "https://cdn.amada.eu/fileadmin/Repository/Products/Brochures/ACIES-AJe_F043-EU03_EN.pdf", 3.0),
        punch("AMADA", "EML-2515AJ", 300, null, null, null, null,
            "https://www.amada.eu/uk-en/products/machines-and-automation/combination-machines/eml-aj", 3.0),
        punch("AMADA", "LC-2515C1AJ", 200, null, null, null, null,
            "https://www.amada.eu/uk-en/products/machines-and-automation/combination-machines/lc-c1-aj/", 3.0),
        // Prima Power Punch Genius
        punch("Prima Power", "Punch Genius PG1530 Pure", 230, 8.0, 3000, 1500, 700, "${PRIMA}punching-machines/punch-genius"),
        punch("Prima Power", "Punch Genius PG1530 Dynamic", 300, 8.0, 3000, 1500, 1000, "${PRIMA}punching-machines/punch-genius"),
        punch("Prima Power", "Punch Genius PG1540 Pure", 230, 8.0, 4300, 1500, 700, "${PRIMA}punching-machines/punch-genius"),
        punch("Prima Power", "Punch Genius PG1540 Dynamic", 300, 8.0, 4300, 1500, 1000, "${PRIMA}punching-machines/punch-genius"),
        // Prima Power Punch Sharp: no tonnage recorded.
        punch("Prima Power", "Punch Sharp PS1225", null, 8.0, 2530, 1270, 700, "${PRIMA}punching-machines/punch-sharp"),
        punch("Prima Power", "Punch Sharp PS1530", null, 8.0, 3074, 1565, 700, "${PRIMA}punching-machines/punch-sharp"),
        punch("Prima Power", "Punch Sharp PS1540", null, 8.0, 4300, 1565, 700, "${PRIMA}punching-machines/punch-sharp"),
        // Prima Power Combi Genius
        punch("Prima Power", "Combi Genius CG1530 Pure", 230, 8.0, 3000, 1500, 700, "${PRIMA}punching-and-laser-cutting-combined-machines/combi-genius", null, true),
        punch("Prima Power", "Combi Genius CG1530 Dynamic", 300, 8.0, 3000, 1500, 1000, "${PRIMA}punching-and-laser-cutting-combined-machines/combi-genius", null, true),
        punch("Prima Power", "Combi Genius CG1540 Pure", 230, 8.0, 4300, 1500, 700, "${PRIMA}punching-and-laser-cutting-combined-machines/combi-genius", null, true),
        punch("Prima Power", "Combi Genius CG1540 Dynamic", 300, 8.0, 4300, 1500, 1000, "${PRIMA}punching-and-laser-cutting-combined-machines/combi-genius", null, true),
        // Prima Power Combi Sharp
        punch("Prima Power", "Combi Sharp CS1225", 230, 8.0, 2500, 1250, 700, "${PRIMA}punching-and-laser-cutting-combined-machines/combi-sharp", null, true),
        // Prima Power Shear Genius
        punch("Prima Power", "Shear Genius SG1530 Pure", 250, 8.0, 3074, 1565, 700, "${PRIMA}punching-and-shearing-combined-machines/shear-genius"),
        punch("Prima Power", "Shear Genius SG1530 Dynamic", 300, 8.0, 3074, 1565, 1000, "${PRIMA}punching-and-shearing-combined-machines/shear-genius"),
        punch("Prima Power", "Shear Genius SG1540 Pure", 250, 8.0, 4300, 1565, 700, "${PRIMA}punching-and-shearing-combined-machines/shear-genius"),
        punch("Prima Power", "Shear Genius SG1540 Dynamic", 300, 8.0, 4300, 1565, 1000, "${PRIMA}punching-and-shearing-combined-machines/shear-genius"),
        // LVD Strippit single-head PX
        punch("LVD", "Strippit PX-1225", 200, 6.35, 2500, 1250, 910, "${LVD}single-head-punch-presses/strippit-px"),
        punch("LVD", "Strippit PX-1530", 200, 6.35, 3048, 1524, 910, "${LVD}single-head-punch-presses/strippit-px"),
        // LVD Strippit turret punch, V series
        punch("LVD", "Strippit V30-1225", 300, 6.35, 2500, 1250, 900, "${LVD}turret-punch-presses/strippit-v"),
        punch("LVD", "Strippit V30-1530", 300, 6.35, 3048, 1524, 900, "${LVD}turret-punch-presses/strippit-v"),
        // LVD Strippit turret punch, VX series
        punch("LVD", "Strippit VX-1225", 200, 6.35, 2500, 1250, 920, "${LVD}turret-punch-presses/strippit-vx"),
        punch("LVD", "Strippit VX-1530", 200, 6.35, 3048, 1524, 920, "${LVD}turret-punch-presses/strippit-vx"),
        // LVD Strippit punch-laser
        punch("LVD", "Strippit V-L", 300, 6.35, 3050, 1550, 910, "${LVD}punch-laser/strippit-v-l", 4.0),
        punch("LVD", "Strippit QX-L", null, 3.0, 3050, 1525, 900, "${LVD}punch-laser/strippit-qx-l", 4.0),
        // Euromac MTX plus/flex
        punch("Euromac", "MTX Plus/Flex 1250/30-2250", 300, 6.0, 2250, 1250, 1000, "${EUROMAC}mtx-plus/"),
        punch("Euromac", "MTX Plus/Flex 1250/30-2500", 300, 6.0, 2500, 1250, 1000, "${EUROMAC}mtx-plus/"),
        // Euromac ZX plus flex
        punch("Euromac", "ZX Plus Flex 1250/30-2250", 300, 6.0, 2250, 1250, 1000, "${EUROMAC}zx-plus-flex/"),
        punch("Euromac", "ZX Plus Flex 1250/30-2500", 300, 6.0, 2500, 1250, 1000, "${EUROMAC}zx-plus-flex/"),
        // Euromac XT electric / hybrid: no Y opening recorded.
        punch("Euromac", "XT electric S 1500/24-3000", 240, 6.5, 3000, null, 780, "https://www.euromac.com/wp-content/uploads/2025/03/Catalogo_XT_Euromac_EN.pdf"),
        punch("Euromac", "XT hybrid S 1500/30-3000", 300, 6.5, 3000, null, 1100, "https://www.euromac.com/wp-content/uploads/2025/03/Catalogo_XT_Euromac_EN.pdf"),
        // Salvagnini S4 punch-shear centres
        punch("Salvagnini", "S4-30 Stanz-Scher-Zentrum", null, 4.01, 3048, 1650, null, "https://www.salvagninigroup.com/en-INT/products/punching-machines/s4"),
        punch("Salvagnini", "S4-40 Stanz-Scher-Zentrum", null, 4.01, 4064, 1650, null, "https://www.salvagninigroup.com/en-INT/products/punching-machines/s4"),
        // Salvagnini S1
        punch("Salvagnini", "S1.30", null, 5.0, 3048, 1524, null, "https://www.salvagninigroup.com/en-INT/products/punching-machines/S1", null, true),
        punch("Salvagnini", "S1.40", null, 5.0, 4064, 1524, null, "https://www.salvagninigroup.com/en-INT/products/punching-machines/S1", null, true),
        // Boschert
        punch("Boschert", "Compact EVO 1500 × 3000", 280, 6.4, 3080, 1560, 800, "https://boschert.de/index.php/de/blechbearbeitung/stanzmaschinen/stanzmaschine-compact-evo"),
        punch("Boschert", "CombiLaserEVO 1250 × 2500", 280, null, 2580, 1310, 400, "${BOSCHERT}combilaserevo", null, true),
        punch("Boschert", "CombiLaserEVO 1500 × 3000", 280, null, 3080, 1560, 400, "${BOSCHERT}combilaserevo", null, true),
        punch("Boschert", "MP 4020", 280, null, 4000, 2000, 800, "https://boschert.de/index.php/de/blechbearbeitung/stanzmaschinen/mp-4020"),
        punch("Boschert", "MPL 4020", 280, 6.0, 4000, 2000, 800, "https://boschert.de/index.php/de/blechbearbeitung/stanzmaschinen/mpl-4020", null, true),
        // Muratec turret punches
        punch("Muratec", "M2048TE", 200, 6.35, 2500, 1250, 900, "$MURATEC" + "tp/m2048te.html"),
        punch("Muratec", "M2048TS", 200, 6.35, 2500, 1250, 900, "$MURATEC" + "tp/m2048ts.html"),
        punch("Muratec", "M3048TG", 300, 6.35, 2500, 1250, 1000, "$MURATEC" + "tp/m3048tg.html"),
        punch("Muratec", "M3058TG", 300, 6.35, 2500, 1525, 1000, "$MURATEC" + "tp/m3048tg.html"),
        punch("Muratec", "M30510TG", 300, 6.35, 3050, 1525, 1000, "$MURATEC" + "tp/m3048tg.html"),
        // Muratec MF punch-laser
        punch("Muratec", "MF3048HL", 300, 6.35, 2500, 1500, null, "$MURATEC" + "lp/mf3048hl.html", 3.0),
        punch("Muratec", "MF30510HL", 300, 6.35, 3050, 1525, null, "$MURATEC" + "lp/mf3048hl.html", 3.0),
    )

    /**
     * Returns the stored list itself rather than building a new one, so repeated calls for the
     * same kind give the same instance in catalog order. makers and models both go through this
     * method, which is why any other kind yields empty results in all three.
     */
    fun entries(kind: MachineKind): List<ProcessCatalogEntry> = when (kind) {
        // Each tube-laser variant is its own entry here, so the size counts laser powers, not
        // distinct models.
        MachineKind.TUBE_LASER -> tubeLasers
        MachineKind.PUNCH -> punches
        // Other machine kinds have no catalog entries.
        else -> emptyList()
    }

    /**
     * distinct keeps the first appearance of each maker name, so makers come out in the order they
     * first appear in the catalog. For example, the 35 tube-laser entries collapse to 5 makers and
     * the punch entries to 8. Names are compared as exact strings, so two spellings of one maker
     * would show up as two names.
     */
    fun makers(kind: MachineKind): List<String> = entries(kind).map { it.maker }.distinct()

    /**
     * Matches the maker by exact, case-sensitive string equality, so passing a value returned by
     * makers for the same kind always finds entries. An unknown maker, or a kind without entries,
     * gives an empty list. Matches keep catalog order, so one tube model's power variants stay
     * adjacent and the same model name can appear more than once.
     */
    fun models(kind: MachineKind, maker: String): List<ProcessCatalogEntry> =
        entries(kind).filter { it.maker == maker }
}
