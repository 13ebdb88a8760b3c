package com.selnotra.app.domain

/**
 * Erste Stammdaten für einen neuen Betrieb aus veröffentlichten Herstellerangaben:
 * Abkantpresse Easy-Form 640/61, Phoenix FL Laser. Alles ist als SAMPLE gekennzeichnet.
 */
object PublishedShopSeed {

    const val EXAMPLE = "Beispiel: "

    val brake = MachineProfile(
        maker = "LVD",
        model = "Easy-Form 640/61",
        // Veröffentlicht: 6400 kN, Arbeitslänge 6100 mm, Tisch/Stößel 570 mm, Ausladung 400 mm. lvdgroup.com Easy-Form.
        forceTons = 653, // 6400 kN / 9,80665
        workingLengthMm = 6100,
        quantity = 1,
        toolingSystem = "LVD",
        daylightMm = 570.0,
        throatDepthMm = 400.0,
        equipmentOrigin = "SAMPLE",
    )

    val laser = MachineProfile(
        maker = "LVD",
        model = "Phoenix FL-6020 · 6 kW",
        forceTons = 0,
        workingLengthMm = 6160,
        quantity = 1,
        toolingSystem = "LVD",
        kind = MachineKind.LASER,
        // Veröffentlicht: Tafel 6160×2035 mm, Baustahl bis 25 mm bei 6 kW. lvdgroup.com Phoenix FL. Laser 180 €/h ist ein Richtwert für 4–6 kW, Maschine und Bediener, nicht euer gemessener Satz (automate-me.com).
        laserPowerKw = 6.0,
        maxThicknessMm = 25.0,
        equipmentOrigin = "SAMPLE",
    )

    /** Standard-Werkzeug für 30er Stempel: R5 / V16 78°. */
    val tool = ToolSetup(
        name = "LVD30 · R5 / V16 78°",
        punchRadiusMm = 5.0,
        dieOpeningMm = 16.0,
        maxForceTonsPerMeter = 68.0,
        availableLengthMm = 510,
        validated = true,
        quantity = 1,
        toolingSystem = "LVD",
        equipmentOrigin = "SAMPLE",
    )

    val customer = KnownCustomer(
        company = LEGACY_CUSTOMER_NAME + " (Beispiel)",
        countryCode = "DE",
    )

    /**
     * A const is inlined at compile time, so `customer` above gets the full name even though it is
     * declared further down.
     */
    const val LEGACY_CUSTOMER_NAME = "Musterkunde Blech GmbH"

    /** Ergänzt Maschinen, ohne Nutzerdaten zu löschen. */
    fun withMachines(current: List<MachineProfile>): List<MachineProfile> {
        // Works on a copy, so the caller's list is never modified, and existing entries keep their
        // order.
        val out = current.toMutableList()
        // Matches on maker and model only. A sample machine the user has edited still counts as
        // present, so it is neither replaced nor added twice. Missing ones are appended at the
        // end.
        val hasBrake = out.any { it.maker == brake.maker && it.model == brake.model }
        if (!hasBrake) out.add(brake)
        val hasLaser = out.any { it.maker == laser.maker && it.model == laser.model }
        if (!hasLaser) out.add(laser)
        return out
    }

    /**
     * Matches on name alone. An existing tool with that name keeps its own values, and the
     * original list is returned unchanged.
     */
    fun withTools(current: List<ToolSetup>): List<ToolSetup> =
        if (current.any { it.name == tool.name }) current else current + tool

    fun withCustomers(current: List<KnownCustomer>): List<KnownCustomer> =
        CustomerDirectory.merge(current, listOf(customer))

    /**
     * Setzt den Laser-Stundensatz auf 180 €/h als ersten Arbeitssatz.
     */
    fun withPricing(rules: PricingRules): PricingRules {
        // Nur setzen, wenn noch der Default 95 €/h (9500 c) steht.
        return if (rules.laserHourCents == "9500") rules.copy(laserHourCents = "18000") else rules
    }
}
