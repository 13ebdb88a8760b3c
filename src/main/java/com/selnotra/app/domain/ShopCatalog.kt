/*
 * Builds fixed shop data: a hand-written list of press brakes, a laser list generated by crossing
 * bed sizes with power tiers, and a tool library generated per tool system, which feed
 * machineCatalog, defaultShopMachines and toolCatalog. Each brake carries a tool-system string
 * built from the same names listed in catalogToolSystems, and those strings drive the generated
 * tool names and, through catalogBarLength, their bar length. Tool loads come from
 * catalogPunchLoad and catalogDieLoad, or from fixed triples in standardToolPark, and
 * ManufacturerCatalog.tools is appended after the generated tools. Top-level vals are initialized
 * in declaration order, so each list must stay below the lists it reads; the helper functions can
 * sit anywhere.
 */
package com.selnotra.app.domain

/**
 * These names are shared by the brake entries, catalogToolSystems and the generated tool names.
 * catalogBarLength picks a bar length by searching them case-insensitively for TRUMPF, WILA, AMADA
 * or LVD, so renaming one can change the bar length of all its tools.
 */
private const val trumpfSystem = "TRUMPF"
private const val wilaSystem = "WILA NS"
private const val amadaSystem = "AMADA"
private const val lvdSystem = "LVD"
private const val promecamSystem = "European/Promecam"
private const val universalSystem = "Universal"

/**
 * Each entry gives maker, model, tonnage and length to newPressBrake, grouped by maker. The last
 * argument is the tool-system string: most entries reuse the constants above, and some pass
 * literals such as "SALVAGNINI" or "EHT" that also appear in catalogToolSystems. A few LVD
 * Dyna-Press entries pass several systems joined by "|", and catalogToolSystems lists the parts,
 * not the joined string. Variants with identical tonnage and length, such as the Cell models, are
 * still separate entries.
 */
private val pressBrakeCatalog = listOf(
    // TRUMPF
    newPressBrake("TRUMPF", "TruBend 7036", 36, 1020, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 7050", 50, 1530, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 7036 Cell", 36, 1020, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 7050 Cell", 50, 1530, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 5085", 85, 2720, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 5130", 130, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 5170", 170, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 5230", 230, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 5320", 320, 4080, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 5085 ACB", 85, 2720, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 5170 ACB", 170, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 5230 ACB", 230, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 1100 Comfort", 100, 3100, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 1120 Comfort", 120, 3100, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 1150 Comfort", 150, 3100, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 1170 Comfort", 170, 3100, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 1225 Comfort", 225, 4100, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 1320 Comfort", 320, 4100, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 3066", 66, 2040, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 3100", 100, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 3120", 120, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 3130", 130, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 3170", 170, 4250, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 3185", 185, 4250, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 3230", 230, 4250, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 5130 Cell", 130, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 5170 Cell", 170, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 5230 Cell", 230, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 7000", 230, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend Center 5030", 230, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend Center 7030", 230, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 8230 / 3230", 230, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 8230 / 4420", 230, 4420, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 8320 / 3230", 320, 3230, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 8320 / 4420", 320, 4420, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 8320 / 6120", 320, 6120, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 8400 / 4420", 400, 4420, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 8400 / 6120", 400, 6120, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 8510 / 4420", 510, 4420, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 8510 / 6120", 510, 6120, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 8600 / 4420", 600, 4420, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 8600 / 6120", 600, 6120, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 8800 / 6120", 800, 6120, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 8800 / 8050", 800, 8050, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 81000 / 6120", 1000, 6120, trumpfSystem),
    newPressBrake("TRUMPF", "TruBend 81000 / 8050", 1000, 8050, trumpfSystem),
    // Bystronic
    newPressBrake("Bystronic", "Xpert 40", 40, 1530, wilaSystem),
    newPressBrake("Bystronic", "Xpert 80", 80, 2050, wilaSystem),
    newPressBrake("Bystronic", "Xpert 150", 150, 3100, wilaSystem),
    newPressBrake("Bystronic", "Xpert 250", 250, 3100, wilaSystem),
    newPressBrake("Bystronic", "Xpert 320", 320, 4100, wilaSystem),
    newPressBrake("Bystronic", "Xpert Pro 100", 100, 3100, wilaSystem),
    newPressBrake("Bystronic", "Xpert Pro 150", 150, 3100, wilaSystem),
    newPressBrake("Bystronic", "Xpert Pro 200", 200, 3100, wilaSystem),
    newPressBrake("Bystronic", "Xpert Pro 250", 250, 4100, wilaSystem),
    newPressBrake("Bystronic", "Xpert Pro 320", 320, 4100, wilaSystem),
    newPressBrake("Bystronic", "Xpert Pro 400", 400, 4100, wilaSystem),
    newPressBrake("Bystronic", "Xpert Pro 500", 500, 4100, wilaSystem),
    newPressBrake("Bystronic", "Xpert Pro 650", 650, 6100, wilaSystem),
    newPressBrake("Bystronic", "Xpert Pro 800", 800, 6100, wilaSystem),
    newPressBrake("Bystronic", "Xpert Pro 1000", 1000, 8100, wilaSystem),
    newPressBrake("Bystronic", "Xact Smart 50", 50, 2050, wilaSystem),
    newPressBrake("Bystronic", "Xact Smart 80", 80, 2050, wilaSystem),
    newPressBrake("Bystronic", "Xact Smart 100", 100, 3100, wilaSystem),
    newPressBrake("Bystronic", "Xact Smart 150", 150, 3100, wilaSystem),
    newPressBrake("Bystronic", "Xact Smart 160", 160, 3100, wilaSystem),
    newPressBrake("Bystronic", "Xact Smart 200", 200, 4100, wilaSystem),
    newPressBrake("Bystronic", "Xpress 50", 50, 2050, wilaSystem),
    newPressBrake("Bystronic", "Xpress 80", 80, 2050, wilaSystem),
    newPressBrake("Bystronic", "Xpress 100", 100, 3100, wilaSystem),
    newPressBrake("Bystronic", "Xpress 160", 160, 3100, wilaSystem),
    // AMADA
    newPressBrake("AMADA", "EG 4010", 40, 1050, amadaSystem),
    newPressBrake("AMADA", "EG 6013", 60, 1300, amadaSystem),
    newPressBrake("AMADA", "HRB 5020", 50, 2000, amadaSystem),
    newPressBrake("AMADA", "HRB 8025", 80, 2500, amadaSystem),
    newPressBrake("AMADA", "HRB 1003", 100, 3110, amadaSystem),
    newPressBrake("AMADA", "HRB 1303", 130, 3110, amadaSystem),
    newPressBrake("AMADA", "HRB 1703", 170, 3110, amadaSystem),
    newPressBrake("AMADA", "HRB 2203", 220, 3110, amadaSystem),
    newPressBrake("AMADA", "HRB 2503", 250, 3110, amadaSystem),
    newPressBrake("AMADA", "HG 8025", 80, 2500, amadaSystem),
    newPressBrake("AMADA", "HG 1003", 100, 3110, amadaSystem),
    newPressBrake("AMADA", "HG 1303", 130, 3110, amadaSystem),
    newPressBrake("AMADA", "HG 1703", 170, 3110, amadaSystem),
    newPressBrake("AMADA", "HG 1704", 170, 4000, amadaSystem),
    newPressBrake("AMADA", "HG 2203", 220, 3110, amadaSystem),
    newPressBrake("AMADA", "HG 2204", 220, 4000, amadaSystem),
    newPressBrake("AMADA", "HG 2206", 220, 6000, amadaSystem),
    newPressBrake("AMADA", "HFE 5020", 50, 2000, amadaSystem),
    newPressBrake("AMADA", "HFE 8025", 80, 2500, amadaSystem),
    newPressBrake("AMADA", "HFE 1003", 100, 3110, amadaSystem),
    newPressBrake("AMADA", "HFE 1303", 130, 3110, amadaSystem),
    newPressBrake("AMADA", "HFE 1703", 170, 3110, amadaSystem),
    newPressBrake("AMADA", "HFE 1704", 170, 4000, amadaSystem),
    newPressBrake("AMADA", "HFE 2204", 220, 4000, amadaSystem),
    // LVD
    newPressBrake("LVD", "ToolCell 135/30", 135, 3050, lvdSystem),
    newPressBrake("LVD", "ToolCell 220/30", 220, 3050, lvdSystem),
    newPressBrake("LVD", "ToolCell 220/40", 220, 4000, lvdSystem),
    newPressBrake("LVD", "Dyna-Press 24/12", 26, 1245, "LVD Universal|W style|US style"),
    newPressBrake("LVD", "Dyna-Press 40/15", 44, 1524, "LVD Universal|W style|US style"),
    newPressBrake("LVD", "Dyna-Press 40/15 Pro", 44, 1524, "W style|US style"),
    newPressBrake("LVD", "Dyna-Press 60/20 Pro", 67, 2040, "W style|US style"),
    newPressBrake("LVD", "Easy-Form 80/15", 90, 1500, lvdSystem),
    newPressBrake("LVD", "Easy-Form 80/20", 90, 2000, lvdSystem),
    newPressBrake("LVD", "Easy-Form 80/25", 90, 2500, lvdSystem),
    newPressBrake("LVD", "Easy-Form 110/30", 120, 3050, lvdSystem),
    newPressBrake("LVD", "Easy-Form 110/40", 120, 4000, lvdSystem),
    newPressBrake("LVD", "Easy-Form 135/30", 150, 3050, lvdSystem),
    newPressBrake("LVD", "Easy-Form 135/40", 150, 4000, lvdSystem),
    newPressBrake("LVD", "Easy-Form 170/30", 190, 3050, lvdSystem),
    newPressBrake("LVD", "Easy-Form 170/40", 190, 4000, lvdSystem),
    newPressBrake("LVD", "Easy-Form 220/40", 240, 4000, lvdSystem),
    newPressBrake("LVD", "Easy-Form 220/42", 240, 4200, lvdSystem),
    newPressBrake("LVD", "Easy-Form 220/50", 240, 5000, lvdSystem),
    newPressBrake("LVD", "Easy-Form 220/61", 240, 6100, lvdSystem),
    newPressBrake("LVD", "Easy-Form 220/61 Plus", 240, 6100, lvdSystem),
    newPressBrake("LVD", "Easy-Form 320/30", 350, 3050, lvdSystem),
    newPressBrake("LVD", "Easy-Form 320/40", 350, 4000, lvdSystem),
    newPressBrake("LVD", "Easy-Form 320/45", 350, 4500, lvdSystem),
    newPressBrake("LVD", "Easy-Form 320/51", 350, 5100, lvdSystem),
    newPressBrake("LVD", "Easy-Form 320/61", 350, 6100, lvdSystem),
    newPressBrake("LVD", "Easy-Form 400/40", 440, 4000, lvdSystem),
    newPressBrake("LVD", "Easy-Form 400/45", 440, 4500, lvdSystem),
    newPressBrake("LVD", "Easy-Form 400/51", 440, 5100, lvdSystem),
    newPressBrake("LVD", "Easy-Form 400/61", 440, 6100, lvdSystem),
    newPressBrake("LVD", "Easy-Form 500/40", 550, 4000, lvdSystem),
    newPressBrake("LVD", "Easy-Form 500/45", 550, 4500, lvdSystem),
    newPressBrake("LVD", "Easy-Form 500/61", 550, 6100, lvdSystem),
    newPressBrake("LVD", "Easy-Form 640/45", 700, 4500, lvdSystem),
    newPressBrake("LVD", "Easy-Form 640/61", 640, 6100, lvdSystem),
    newPressBrake("LVD", "Easy-Form 640/80", 700, 8000, lvdSystem),
    newPressBrake("LVD", "PPEB 80/25", 80, 2500, lvdSystem),
    newPressBrake("LVD", "PPEB 110/30", 110, 3050, lvdSystem),
    newPressBrake("LVD", "PPEB 135/30", 135, 3050, lvdSystem),
    newPressBrake("LVD", "PPEB 170/30", 170, 3050, lvdSystem),
    newPressBrake("LVD", "PPEB 220/40", 220, 4000, lvdSystem),
    // Salvagnini
    newPressBrake("Salvagnini", "B3 100/2500", 100, 2500, "SALVAGNINI"),
    newPressBrake("Salvagnini", "B3 135/3100", 135, 3100, "SALVAGNINI"),
    newPressBrake("Salvagnini", "B3 170/3100", 170, 3100, "SALVAGNINI"),
    newPressBrake("Salvagnini", "B3 220/4250", 220, 4250, "SALVAGNINI"),
    newPressBrake("Salvagnini", "P4-2116", 50, 2180, "SALVAGNINI"),
    newPressBrake("Salvagnini", "P4-2516", 60, 2500, "SALVAGNINI"),
    // Prima Power
    newPressBrake("Prima Power", "eP-1030", 105, 3060, "PRIMA POWER"),
    newPressBrake("Prima Power", "eP-1336", 130, 3650, "PRIMA POWER"),
    newPressBrake("Prima Power", "eP-2040", 200, 4080, "PRIMA POWER"),
    newPressBrake("Prima Power", "eP-1336 FastBend", 130, 3650, "PRIMA POWER"),
    // SafanDarley
    newPressBrake("SafanDarley", "E-Brake 35-1250", 35, 1250, "SAFAN"),
    newPressBrake("SafanDarley", "E-Brake 50-2050", 50, 2050, "SAFAN"),
    newPressBrake("SafanDarley", "E-Brake 80-2550", 80, 2550, "SAFAN"),
    newPressBrake("SafanDarley", "E-Brake 100-3100", 100, 3100, "SAFAN"),
    newPressBrake("SafanDarley", "E-Brake 150-3100", 150, 3100, "SAFAN"),
    newPressBrake("SafanDarley", "E-Brake 200-4100", 200, 4100, "SAFAN"),
    newPressBrake("SafanDarley", "H-Brake 170-3100", 170, 3100, "SAFAN"),
    newPressBrake("SafanDarley", "H-Brake 320-4100", 320, 4100, "SAFAN"),
    // Further makers
    newPressBrake("Durma", "AD-S 1260", 60, 1250, promecamSystem),
    newPressBrake("Durma", "AD-S 2060", 60, 2050, promecamSystem),
    newPressBrake("Durma", "AD-S 25100", 100, 2500, promecamSystem),
    newPressBrake("Durma", "AD-S 30100", 100, 3050, promecamSystem),
    newPressBrake("Durma", "AD-S 30135", 135, 3050, promecamSystem),
    newPressBrake("Durma", "AD-S 30175", 175, 3050, promecamSystem),
    newPressBrake("Durma", "AD-S 30220", 220, 3050, promecamSystem),
    newPressBrake("Durma", "AD-S 37220", 220, 3700, promecamSystem),
    newPressBrake("Durma", "AD-S 40320", 320, 4100, promecamSystem),
    newPressBrake("Ermaksan", "Power-Bend Falcon 2050-60", 60, 2050, promecamSystem),
    newPressBrake("Ermaksan", "Power-Bend Pro 2600-100", 100, 2600, promecamSystem),
    newPressBrake("Ermaksan", "Power-Bend Pro 3100-135", 135, 3100, promecamSystem),
    newPressBrake("Ermaksan", "Power-Bend Pro 3100-175", 175, 3100, promecamSystem),
    newPressBrake("Ermaksan", "Power-Bend Pro 4100-220", 220, 4100, promecamSystem),
    newPressBrake("Ermaksan", "Speed-Bend Pro 3100-135", 135, 3100, promecamSystem),
    newPressBrake("HACO", "SynchroMaster 20100", 100, 2050, promecamSystem),
    newPressBrake("HACO", "SynchroMaster 30135", 135, 3100, promecamSystem),
    newPressBrake("HACO", "SynchroMaster 30150", 150, 3100, promecamSystem),
    newPressBrake("HACO", "SynchroMaster 40175", 175, 4000, promecamSystem),
    newPressBrake("HACO", "Euromaster 30220", 220, 3100, promecamSystem),
    newPressBrake("Baykal", "APHS 21060", 60, 2100, promecamSystem),
    newPressBrake("Baykal", "APHS 26100", 100, 2600, promecamSystem),
    newPressBrake("Baykal", "APHS 31120", 120, 3100, promecamSystem),
    newPressBrake("Baykal", "APHS 31160", 160, 3100, promecamSystem),
    newPressBrake("Baykal", "APHS 31220", 220, 3100, promecamSystem),
    newPressBrake("Baykal", "APHS 41220", 220, 4100, promecamSystem),
    newPressBrake("EHT", "VarioPress 70-20", 70, 2050, "EHT"),
    newPressBrake("EHT", "VarioPress 100-25", 100, 2550, "EHT"),
    newPressBrake("EHT", "VarioPress 130-30", 130, 3050, "EHT"),
    newPressBrake("EHT", "VarioPress 170-30", 170, 3050, "EHT"),
    newPressBrake("EHT", "VarioPress 230-40", 230, 4050, "EHT"),
    newPressBrake("DENER", "Puma 2060", 60, 2050, promecamSystem),
    newPressBrake("DENER", "Puma XL 26100", 100, 2600, promecamSystem),
    newPressBrake("DENER", "Puma XL 30135", 135, 3100, promecamSystem),
    newPressBrake("DENER", "Puma XL 30220", 220, 3100, promecamSystem),
    newPressBrake("Accurpress", "Advantage 76006", 60, 2500, promecamSystem),
    newPressBrake("Accurpress", "Advantage 76008", 80, 3100, promecamSystem),
    newPressBrake("Accurpress", "Advantage 76010", 100, 3100, promecamSystem),
    newPressBrake("Accurpress", "Advantage 76013", 130, 3100, promecamSystem),
    newPressBrake("Accurpress", "Advantage 76017", 175, 3700, promecamSystem),
    newPressBrake("Accurpress", "ET 76010", 100, 3100, promecamSystem),
    newPressBrake("Accurpress", "ET 76022", 220, 3700, promecamSystem),
    newPressBrake("Gasparini", "X-Press 50-2000", 50, 2000, promecamSystem),
    newPressBrake("Gasparini", "X-Press 100-3000", 100, 3000, promecamSystem),
    newPressBrake("Gasparini", "X-Press 160-3000", 160, 3000, promecamSystem),
    newPressBrake("Gasparini", "X-Press 225-4000", 225, 4000, promecamSystem),
    newPressBrake("Gasparini", "X-Press 320-4000", 320, 4000, promecamSystem),
    newPressBrake("Weinbrenner", "GT-S 100-30", 100, 3050, promecamSystem),
    newPressBrake("Weinbrenner", "GT-S 135-30", 135, 3050, promecamSystem),
    newPressBrake("Weinbrenner", "GT-S 170-40", 170, 4050, promecamSystem),
    newPressBrake("Weinbrenner", "GT-S 230-40", 230, 4050, promecamSystem),
    newPressBrake("MVD", "iBend 60-20", 60, 2050, promecamSystem),
    newPressBrake("MVD", "iBend 100-30", 100, 3050, promecamSystem),
    newPressBrake("MVD", "iBend 135-30", 135, 3050, promecamSystem),
    newPressBrake("MVD", "iBend 175-40", 175, 4050, promecamSystem),
    newPressBrake("MVD", "iBend 220-40", 220, 4050, promecamSystem),
    newPressBrake("Yawei", "PBR-80/2500", 80, 2500, promecamSystem),
    newPressBrake("Yawei", "PBR-100/3200", 100, 3200, promecamSystem),
    newPressBrake("Yawei", "PBR-160/3200", 160, 3200, promecamSystem),
    newPressBrake("Yawei", "PBR-220/4000", 220, 4000, promecamSystem),
    newPressBrake("Yawei", "PBR-320/4000", 320, 4000, promecamSystem),
    newPressBrake("Cincinnati", "CAV 90", 90, 2500, universalSystem),
    newPressBrake("Cincinnati", "CAV 135", 135, 3100, universalSystem),
    newPressBrake("Cincinnati", "CAV 175", 175, 3700, universalSystem),
    newPressBrake("Cincinnati", "CAV 230", 230, 4300, universalSystem),
    newPressBrake("Ursviken", "Optima 100-30", 100, 3100, wilaSystem),
    newPressBrake("Ursviken", "Optima 150-30", 150, 3100, wilaSystem),
    newPressBrake("Ursviken", "Optima 200-40", 200, 4100, wilaSystem),
    newPressBrake("Ursviken", "Optima 320-40", 320, 4100, wilaSystem),
    newPressBrake("Deratech", "e-Brake 40-1500", 40, 1500, promecamSystem),
    newPressBrake("Deratech", "e-Brake 80-2500", 80, 2500, promecamSystem),
    newPressBrake("Deratech", "e-Brake 110-3100", 110, 3100, promecamSystem),
    newPressBrake("Deratech", "e-Brake 170-3100", 170, 3100, promecamSystem),
    newPressBrake("Fasti", "P 2060", 60, 2050, promecamSystem),
    newPressBrake("Fasti", "P 30100", 100, 3050, promecamSystem),
    newPressBrake("Fasti", "P 30135", 135, 3050, promecamSystem),
    newPressBrake("Boschert", "G-Bend 40-1250", 40, 1250, promecamSystem),
    newPressBrake("Boschert", "G-Bend 80-2050", 80, 2050, promecamSystem),
    newPressBrake("Boschert", "G-Bend 110-3100", 110, 3100, promecamSystem),
    newPressBrake("CIDAN", "K15-20", 20, 1500, promecamSystem),
    newPressBrake("CIDAN", "K25-25", 25, 2500, promecamSystem),
    newPressBrake("CIDAN", "K30-30", 30, 3100, promecamSystem),
    newPressBrake("Schechtl", "MAX 310", 20, 3100, promecamSystem),
    newPressBrake("Schechtl", "MAX 400", 25, 4000, promecamSystem),
    newPressBrake("DenerMakina", "Smart XL 30100", 100, 3100, promecamSystem),
    newPressBrake("DenerMakina", "Smart XL 30175", 175, 3100, promecamSystem),
)

/**
 * Builds a brake profile with the given tonnage and length and a fixed 0 in the fifth position,
 * then applies withTypicalEnvelope before it enters pressBrakeCatalog.
 */
private fun newPressBrake(maker: String, model: String, tons: Int, length: Int, system: String) =
    MachineProfile(maker, model, tons, length, 0, system).withTypicalEnvelope()

/**
 * Lasers get tonnage 0 and set kind, power and maximum thickness by name. The tool-system
 * parameter is skipped, so MachineProfile's default for it applies. The length is the bed length
 * passed by fiberLine, e.g. 4000 for the 4020 bed.
 */
private fun laser(maker: String, model: String, length: Int, kw: Double, thick: Double) = MachineProfile(
    maker,
    model,
    0,
    length,
    0,
    kind = MachineKind.LASER,
    laserPowerKw = kw,
    maxThicknessMm = thick,
)

/**
 * Four universal R/V pairs, each holding punch radius, die opening, load and bar length in the
 * positions toolCatalog uses. Unlike the generated catalog tools, these pass 1 rather than 0 in
 * the seventh position. The R5/V40 pair uses a 4000 bar instead of 3000.
 */
val sampleTools = listOf(
    ToolSetup("Universal R2 / V12", 1.5, 12.0, 90.0, 3000, true, 1, universalSystem, "SUGGESTED"),
    ToolSetup("Universal R2 / V16", 2.0, 16.0, 100.0, 3000, true, 1, universalSystem, "SUGGESTED"),
    ToolSetup("Universal R3 / V24", 3.0, 24.0, 120.0, 3000, true, 1, universalSystem, "SUGGESTED"),
    ToolSetup("Universal R5 / V40", 5.0, 40.0, 140.0, 4000, true, 1, universalSystem, "SUGGESTED"),
)

/**
 * Each of these 13 systems gets 84 generated tools in toolCatalog: 60 punches, 18 dies and 6
 * standard sets, which makes 1092 before the manufacturer tools are appended. The three LVD
 * sub-systems are separate entries, equal to the parts of the "|"-joined strings on some
 * Dyna-Press brakes.
 */
private val catalogToolSystems = listOf(trumpfSystem, wilaSystem, amadaSystem, lvdSystem, "LVD Universal", "W style", "US style", promecamSystem, "SALVAGNINI", "PRIMA POWER", "SAFAN", "EHT", universalSystem)
/**
 * Twelve radii crossed with five shapes give the 60 punches per system, and this order is kept
 * within each shape.
 */
private val catalogPunchRadii = listOf(0.5, 0.8, 1.0, 1.5, 2.0, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 12.0)
/**
 * The shape text feeds both the tool name and catalogPunchLoad. That function matches on
 * substrings of these words, so a renamed shape can silently change its load.
 */
private val catalogPunchShapes = listOf("Gerader Stempel", "Schwanenhalsstempel", "Spitzstempel", "Radiusstempel", "Falzstempel")
/**
 * Eighteen openings, each turned into one die per system with its load from catalogDieLoad.
 */
private val catalogDieOpenings = listOf(4.0, 6.0, 8.0, 10.0, 12.0, 16.0, 20.0, 24.0, 30.0, 32.0, 40.0, 50.0, 60.0, 80.0, 100.0, 120.0, 150.0, 200.0)

// Expands every tool system into punches (shape × radius), dies and its standard park,
// followed by the manufacturer tools.
val toolCatalog = catalogToolSystems.flatMap { system ->
    val barLength = catalogBarLength(system)
    // Shapes form the outer loop and radii the inner, so a system's punches list every radius of
    // "Gerader Stempel" first. A punch stores its radius with opening 0.0, and a die below does
    // the opposite, which is how the two kinds differ in the data. Example: TRUMPF,
    // "Spitzstempel", 1.5 gives "TRUMPF · Stempel · Spitzstempel R1.5", load 80.0 and bar 3230.
    catalogPunchShapes.flatMap { shape ->
        catalogPunchRadii.map { radius ->
            ToolSetup(
                "$system · Stempel · $shape R${radius.compact()}",
                radius,
                0.0,
                catalogPunchLoad(shape, radius),
                barLength,
                true,
                0,
                system,
                "SUGGESTED",
            )
        }
    } + catalogDieOpenings.map { opening ->
        ToolSetup(
            "$system · Matrize · 1V${opening.compact()}",
            0.0,
            opening,
            catalogDieLoad(opening),
            barLength,
            true,
            0,
            system,
            "SUGGESTED",
        )
    } + standardToolPark(system)
} + ManufacturerCatalog.tools

/**
 * The first matching branch wins, checked case-insensitively on the shape text. Radius only counts
 * for shapes that match none of the four words, which among the catalog shapes is "Gerader
 * Stempel". Example: Gerader Stempel R0.8 gives 80.0 and R1.5 gives 100.0, while
 * Schwanenhalsstempel gives 70.0 at any radius.
 */
fun catalogPunchLoad(shape: String, radius: Double) = when {
    shape.contains("Schwanen", true) -> 70.0
    shape.contains("Falz", true) -> 60.0
    shape.contains("Spitz", true) -> 80.0
    shape.contains("Radius", true) -> 90.0
    radius <= 1.0 -> 80.0
    else -> 100.0
}

/**
 * Bounds are inclusive and checked in rising order: 8.0 gives 80.0, 10.0 and 16.0 give 100.0, 24.0
 * and 32.0 give 120.0, 40.0 to 60.0 give 150.0, and 80.0 and above give 180.0. Any opening,
 * including 0 or a negative value, lands in some branch.
 */
fun catalogDieLoad(opening: Double) = when {
    opening <= 8.0 -> 80.0
    opening <= 16.0 -> 100.0
    opening <= 32.0 -> 120.0
    opening <= 60.0 -> 150.0
    else -> 180.0
}

/**
 * Matches by substring, ignoring case, and checks TRUMPF/WILA before AMADA before LVD. "WILA NS"
 * gives 3230 and "LVD Universal" gives 3050 through the LVD branch. "W style", "US style",
 * "Universal" and every other system fall back to 3000.
 */
fun catalogBarLength(system: String) = when {
    system.contains("TRUMPF", true) || system.contains("WILA", true) -> 3230
    system.contains("AMADA", true) -> 3110
    system.contains("LVD", true) -> 3050
    else -> 3000
}

/**
 * Builds six combined tools per system, each carrying both a punch radius and a die opening. Their
 * loads are fixed in the triples rather than taken from catalogPunchLoad or catalogDieLoad, so
 * R1.5/V12 has 90.0 while a plain 1V12 die gets 100.0. Example for AMADA: "AMADA · Standard R1.5 /
 * V12" with bar length 3110.
 */
fun standardToolPark(system: String) = listOf(
    Triple(1.5, 12.0, 90.0),
    Triple(2.0, 16.0, 100.0),
    Triple(3.0, 24.0, 120.0),
    Triple(4.0, 32.0, 130.0),
    Triple(5.0, 40.0, 140.0),
    Triple(8.0, 60.0, 150.0),
).map { (radius, opening, load) ->
    ToolSetup(
        "$system · Standard R${radius.compact()} / V${opening.compact()}",
        radius,
        opening,
        load,
        catalogBarLength(system),
        true,
        0,
        system,
        "SUGGESTED",
    )
}

/**
 * Drops the fractional part only for whole numbers, so names read "V12" rather than "V12.0". 1.5
 * stays "1.5" and 0.5 stays "0.5", both through Double.toString.
 */
private fun Double.compact() = if (this % 1.0 == 0.0) toInt().toString() else toString()

// ─── Marktweite Laser-Bibliothek ──────────────────────────────────────────────
// Fiber- und CO2-Laser, je Marke/Serie über Bettgrößen und Leistungsstufen
// (kW, maximale Blechstärke) aufgefächert.

private val beds3015 = listOf("3015" to 3000)
/**
 * Each bed list pairs the name used in the model string with the length handed to laser. Longer
 * lists contain the shorter ones, so beds3080 adds the 6020 and 8025 beds on top of beds3040.
 */
private val beds3040 = listOf("3015" to 3000, "4020" to 4000)
private val beds3060 = listOf("3015" to 3000, "4020" to 4000, "6020" to 6000)
private val beds3080 = listOf("3015" to 3000, "4020" to 4000, "6020" to 6000, "8025" to 8000)
/**
 * Power tiers pair kW with maximum sheet thickness. Across these five tier lists a given kW always
 * has the same thickness, for example 6.0 to 25.0, but some per-series lists below pair 6.0 kW
 * with 20.0.
 */
private val pEntry = listOf(2.0 to 12.0, 3.0 to 16.0, 4.0 to 20.0)
private val pMid = listOf(3.0 to 16.0, 4.0 to 20.0, 6.0 to 25.0, 8.0 to 25.0, 10.0 to 30.0, 12.0 to 35.0)
private val pHigh = listOf(6.0 to 25.0, 8.0 to 25.0, 10.0 to 30.0, 12.0 to 35.0, 15.0 to 40.0, 20.0 to 50.0, 30.0 to 60.0)
private val pUltra = listOf(12.0 to 35.0, 15.0 to 40.0, 20.0 to 50.0, 30.0 to 60.0, 40.0 to 70.0, 60.0 to 80.0)
/**
 * The CO2 tier is passed to fiberLine like the fiber tiers. Every laser entry gets the same kind,
 * so only the series name shows the source type.
 */
private val co2 = listOf(2.5 to 16.0, 4.0 to 20.0, 5.0 to 20.0, 6.0 to 25.0)

/**
 * Builds every bed × power combination with beds as the outer loop, so the entries for one bed
 * stay together. Example: "TruLaser 3030 fiber" with beds3060 and pMid yields 3 × 6 = 18 profiles.
 * One of them is "TruLaser 3030 fiber 4020 · 6 kW" with length 4000, 6.0 kW and 25.0 mm. Power
 * goes through compact, so 2.5 kW prints as "2.5 kW".
 */
private fun fiberLine(maker: String, series: String, beds: List<Pair<String, Int>>, powers: List<Pair<Double, Double>>) =
    beds.flatMap { (name, length) ->
        powers.map { (kw, thick) -> laser(maker, "$series $name · ${kw.compact()} kW", length, kw, thick) }
    }

/**
 * Appends lines in the order written, maker by maker; the first line alone adds 2 beds × 4 powers
 * = 8 profiles. Nothing removes duplicates, so two calls with the same maker, series and bed would
 * add identical names.
 */
private val laserCatalog = buildList {
    // TRUMPF
    addAll(fiberLine("TRUMPF", "TruLaser 1030 fiber", beds3040, pEntry + listOf(6.0 to 25.0)))
    addAll(fiberLine("TRUMPF", "TruLaser 3030 fiber", beds3060, pMid))
    addAll(fiberLine("TRUMPF", "TruLaser 5030 fiber", beds3060, pHigh))
    addAll(fiberLine("TRUMPF", "TruLaser 5030 fiber Bevel", beds3040, listOf(8.0 to 25.0, 12.0 to 35.0)))
    addAll(fiberLine("TRUMPF", "TruLaser Center 7030", beds3015, listOf(4.0 to 16.0, 6.0 to 20.0)))
    // This line lists its own beds, starting at 6020 and adding a 10030 bed of length 10000, so it
    // has no 3015 or 4020 variants.
    addAll(fiberLine("TRUMPF", "TruLaser 8000 fiber", listOf("6020" to 6000, "8025" to 8000, "10030" to 10000), pUltra))
    addAll(fiberLine("TRUMPF", "TruMatic 5000 fiber", beds3015, listOf(3.0 to 16.0, 4.0 to 20.0, 6.0 to 20.0)))
    addAll(fiberLine("TRUMPF", "TruMatic 6000 fiber", beds3040, listOf(3.0 to 16.0, 4.0 to 20.0, 6.0 to 25.0)))
    addAll(fiberLine("TRUMPF", "TruMatic 7000 fiber", beds3040, listOf(4.0 to 20.0, 6.0 to 25.0)))
    addAll(fiberLine("TRUMPF", "TruLaser 3030 CO2", beds3060, co2))
    addAll(fiberLine("TRUMPF", "TruLaser 5030 CO2", beds3060, listOf(5.0 to 20.0, 6.0 to 25.0, 8.0 to 25.0)))

    // Bystronic
    addAll(fiberLine("Bystronic", "BySmart Fiber", beds3060, pMid))
    addAll(fiberLine("Bystronic", "ByStar Fiber", beds3080, pHigh))
    addAll(fiberLine("Bystronic", "ByCut Star", beds3060, pUltra))
    addAll(fiberLine("Bystronic", "ByCut Smart", beds3040, pMid))
    addAll(fiberLine("Bystronic", "BySprint Fiber", beds3060, pMid))
    addAll(fiberLine("Bystronic", "BySprint Pro CO2", beds3060, co2))

    // AMADA
    addAll(fiberLine("AMADA", "ENSIS AJ", beds3060, pMid))
    // Series with their own power list can pair a kW with a thickness that differs from the shared
    // tiers: 12.0 kW maps to 32.0 here but to 35.0 in pMid.
    addAll(fiberLine("AMADA", "ENSIS RI", beds3040, listOf(6.0 to 25.0, 9.0 to 28.0, 12.0 to 32.0)))
    addAll(fiberLine("AMADA", "VENTIS AJ", beds3060, pMid))
    addAll(fiberLine("AMADA", "REGIUS AJ", beds3060, pHigh))
    addAll(fiberLine("AMADA", "LCG AJ", beds3040, pMid))
    addAll(fiberLine("AMADA", "FO MII CO2", beds3060, co2))
    addAll(fiberLine("AMADA", "LC F1 NT Punch-Laser", beds3015, listOf(2.5 to 12.0, 4.0 to 16.0)))

    // LVD
    addAll(fiberLine("LVD", "Electra FL", beds3080, pHigh))
    addAll(fiberLine("LVD", "Phoenix FL", beds3060, pMid))
    // A single-bed list gives one profile per power step, so this line adds seven entries, all of
    // length 6500.
    addAll(fiberLine("LVD", "Phoenix FL-6525", listOf("6525" to 6500), pHigh))
    addAll(fiberLine("LVD", "Impuls CO2", beds3060, co2))

    // Prima Power
    addAll(fiberLine("Prima Power", "Laser Genius+", beds3060, pHigh))
    addAll(fiberLine("Prima Power", "Platino Fiber", beds3040, pMid))
    addAll(fiberLine("Prima Power", "Laser Next", beds3015, listOf(3.0 to 16.0, 4.0 to 20.0)))
    addAll(fiberLine("Prima Power", "Combi Sharp Punch-Laser", beds3015, listOf(3.0 to 16.0, 4.0 to 20.0, 6.0 to 20.0)))
    addAll(fiberLine("Prima Power", "Platino Linear CO2", beds3040, co2))

    // Salvagnini
    addAll(fiberLine("Salvagnini", "L3", beds3060, pMid))
    addAll(fiberLine("Salvagnini", "L5", beds3040, pHigh))

    // Weitere Hersteller
    addAll(fiberLine("Mazak", "Optiplex NEO", beds3080, pHigh))
    addAll(fiberLine("Mazak", "Optiplex 3015 Fiber", beds3040, pMid))
    // The 220 bed has length 2200, the shortest laser bed in this list, and has two power steps.
    addAll(fiberLine("Mazak", "FG-220 3D Fiber", listOf("220" to 2200), listOf(2.5 to 12.0, 4.0 to 16.0)))
    addAll(fiberLine("Mitsubishi", "GX-F", beds3060, pHigh))
    addAll(fiberLine("Mitsubishi", "RX-F", beds3040, pMid))
    addAll(fiberLine("Mitsubishi", "eX-F", beds3040, pMid))
    addAll(fiberLine("Mitsubishi", "ML CO2", beds3060, co2))
    addAll(fiberLine("Eagle", "iNspire", beds3080, pUltra))
    addAll(fiberLine("Eagle", "eVision", beds3060, pHigh))
    addAll(fiberLine("Eagle", "eSmart", beds3040, pMid))
    addAll(fiberLine("Cutlite Penta", "Plus Fiber", beds3080, pHigh))
    addAll(fiberLine("Cutlite Penta", "Plus", beds3060, pMid))
    addAll(fiberLine("Cutlite Penta", "Bevel Fiber", beds3040, listOf(8.0 to 25.0, 12.0 to 35.0, 15.0 to 40.0)))
    addAll(fiberLine("CY-Laser", "CY2D", beds3060, pHigh))
    addAll(fiberLine("Nukon", "NF-PRO", beds3060, pHigh))
    addAll(fiberLine("Nukon", "ECO Fiber", beds3040, pMid))
    addAll(fiberLine("Durma", "HDF", beds3080, pHigh))
    addAll(fiberLine("Durma", "HDFL", beds3040, pMid))
    addAll(fiberLine("Ermaksan", "Fibermak Momentum Gen-4", beds3060, pHigh))
    addAll(fiberLine("Ermaksan", "Fibermak G-Force", beds3040, pMid))
    addAll(fiberLine("HACO", "FLS", beds3060, pMid))
    addAll(fiberLine("HACO", "FLC", beds3040, listOf(3.0 to 16.0, 4.0 to 20.0, 6.0 to 25.0)))
    addAll(fiberLine("Baykal", "BLS Fiber", beds3060, pHigh))
    addAll(fiberLine("Baykal", "BMF Fiber", beds3040, pMid))
    addAll(fiberLine("DENER", "LaserMak", beds3060, pHigh))
    addAll(fiberLine("Accurl", "Smart Fiber", beds3060, pHigh))
    addAll(fiberLine("Yawei", "HLE Fiber", beds3060, pHigh))
    addAll(fiberLine("MVD", "iLaser", beds3040, pMid))
    addAll(fiberLine("Gasparini", "X-Fiber", beds3040, pMid))
    addAll(fiberLine("Cincinnati", "CL-900 Fiber", beds3060, pHigh))
    addAll(fiberLine("Cincinnati", "CL CO2", beds3040, co2))

    // CNC-/OEM-Fiberlaser
    addAll(fiberLine("MicroStep", "MSF", beds3080, pHigh))
    addAll(fiberLine("MicroStep", "MasterCut Fiber", beds3060, pMid))
    addAll(fiberLine("Messer", "FiberBlade", beds3080, pHigh))
    addAll(fiberLine("Koike", "PlatePro Fiber", beds3060, pMid))
    addAll(fiberLine("TANAKA", "LMR Fiber", beds3060, pHigh))
    addAll(fiberLine("Bodor", "A Series", beds3060, pMid))
    addAll(fiberLine("Bodor", "P Series", beds3080, pHigh))
    // This bed list uses a 6025 bed of length 6000 and adds 12035 at 12000. Crossed with the six
    // pUltra steps, it gives 24 profiles.
    addAll(fiberLine("Bodor", "C Series", listOf("3015" to 3000, "4020" to 4000, "6025" to 6000, "12035" to 12000), pUltra))
    addAll(fiberLine("HSG", "G Series", beds3060, pMid))
    addAll(fiberLine("HSG", "T Series", beds3080, pHigh))
    addAll(fiberLine("GWEIKE", "LF3015GA", beds3060, pMid))
    addAll(fiberLine("GWEIKE", "LF6025GH", listOf("6025" to 6000), pHigh))
    addAll(fiberLine("Penta Laser", "Bolt 3.0", beds3060, pHigh))
    addAll(fiberLine("Penta Laser", "Lightning", beds3040, pMid))
    addAll(fiberLine("Han's Laser", "G3015F", beds3060, pHigh))
    addAll(fiberLine("Knuth", "Laser-Cut Fiber", beds3040, pMid))
    addAll(fiberLine("Warcom", "Kronos Fiber", beds3040, pMid))
    addAll(fiberLine("Soitaab", "Avenger Fiber", beds3040, pMid))
    addAll(fiberLine("Vanad", "KOMPAKT Fiber", beds3040, pMid))
    addAll(fiberLine("SafanDarley", "Fiber", beds3040, pMid))
    addAll(fiberLine("EHT", "LaserCut", beds3040, pMid))
    addAll(fiberLine("Boschert", "G-Cut Fiber", beds3015, listOf(2.0 to 12.0, 3.0 to 16.0, 4.0 to 20.0)))
}

/**
 * Brakes pass through ManufacturerCatalog.enrichBrakes and come before all lasers in the combined
 * list, while lasers are appended as fiberLine built them.
 */
val machineCatalog = ManufacturerCatalog.enrichBrakes(pressBrakeCatalog) + laserCatalog

/**
 * This applies withTypicalEnvelope to every machine: a second time for brakes, which already went
 * through it in newPressBrake, and the first time for lasers. It keeps the catalog order.
 */
val defaultShopMachines = machineCatalog.map { machine ->
    machine.withTypicalEnvelope()
}
