package com.selnotra.app.domain

/**
 * Working envelope (depth, height in mm) of a catalog brake, derived from maker,
 * model id and its tonnage / working length.
 */
object CatalogEnvelope {

    /**
     * Returns the envelope as a pair of two mm values, chosen by machine class:
     * folders first, then named models and tonnage / length bands from small to large.
     */
    fun forBrake(maker: String, model: String, tons: Int, length: Int): Pair<Double, Double> {
        // Lowercased once, so every model key below must be written in lower case.
        val m = model.lowercase()

        // Center-opening box folders (CIDAN / Schechtl, and any model id
        // carrying "center"/"p4-") get their own envelope.
        if (maker.equals("CIDAN", ignoreCase = true) ||
            maker.equals("Schechtl", ignoreCase = true) ||
            m.contains("center") ||
            m.contains("p4-")
        ) return 800.0 to 80.0

        // The first matching branch wins, so the order of branches is the sizing rule: a 50 t,
        // 2000 mm brake gets 350 x 300 before any tonnage band is checked.
        return when {
            // Small brakes: named small models, or both tonnage and length small.
            m.contains("7036") || m.contains("7050") ||
                m.contains("eg 4010") || m.contains("eg 6013") ||
                m.contains("xpert 40") || m.contains("dyna-press 24") ||
                m.contains("e-brake 35") || m.contains("g-bend 40") ||
                (tons <= 40 && length <= 1600) -> 300.0 to 250.0
            // Up to 60 t and 2100 mm
            m.contains("xpert 80") || m.contains("dyna-press 40") ||
                m.contains("e-brake 50") || (tons <= 60 && length <= 2100) -> 350.0 to 300.0
            // Upper end, checked before the mid bands.
            m.contains("8800") || m.contains("81000") ||
                m.contains("xpert pro 1000") || tons >= 800 -> 650.0 to 420.0
            // Reached only below 800 t, so tons >= 400 here means 400 to 799 t.
            m.contains("8510") || m.contains("8600") ||
                m.contains("8400") || tons >= 400 -> 615.0 to 420.0
            // Either tonnage or length lifts the band: 100 t with a 5200 mm length gets 515 x 420.
            tons >= 250 || length >= 5000 -> 515.0 to 420.0
            tons >= 150 || length >= 3200 -> 420.0 to 420.0
            tons >= 80 || length >= 2500 -> 420.0 to 350.0
            else -> 350.0 to 300.0
        }
    }
}
