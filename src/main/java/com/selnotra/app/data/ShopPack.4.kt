package com.selnotra.app.data

import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.PricingRules
import com.selnotra.app.domain.ToolSetup
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts shop pricing settings, machine profiles and tool setups to and from JSON.
 */
object ShopPack {

    /**
     * Numeric settings stay as text, so a value such as "1,5" is kept exactly as written. An empty
     * default means the setting is unset. optString without a default also yields "" for a missing
     * key.
     */
    private fun pricingOf(o: JSONObject) = PricingRules(
        materialRateCents = o.optString("materialRateCents", "620"),
        laserBaseCents = o.optString("laserBaseCents", "7250"),
        bendPerPartCents = o.optString("bendPerPartCents", "500"),
        setupCents = o.optString("setupCents", "3000"),
        logisticsCents = o.optString("logisticsCents", "2400"),
        cutRateCentsPerMeter = o.optString(
            "cutRateCentsPerMeter",
            "180"
        ),
        pierceCents = o.optString("pierceCents", "35"),
        notchCents = o.optString("notchCents", "80"),
        engraveCents = o.optString("engraveCents", "50"),
        engraveSpeedMmMin = o.optString("engraveSpeedMmMin", ""),
        engraveMachine = o.optString("engraveMachine", ""),
        kFactorRule = o.optString("kFactorRule", ""),
        engraveAreaMm2Min = o.optString("engraveAreaMm2Min", ""),
        engraveTextSecPerChar = o.optString(
            "engraveTextSecPerChar",
            ""
        ),
        engraveHourCents = o.optString("engraveHourCents", ""),
        expressPercent = o.optString("expressPercent", "30"),
        fastPercent = o.optString("fastPercent", "15"),
        fastReleased = o.optBoolean("fastReleased", true),
        expressReleased = o.optBoolean("expressReleased", true),
        pickupLogisticsCents = o.optString("pickupLogisticsCents", ""),
        deliveryDays = o.optString("deliveryDays", ""),
        vatPercent = o.optString("vatPercent", "19"),
        laserHourCents = o.optString("laserHourCents", "9500"),
        bendHourCents = o.optString("bendHourCents", ""),
        countersinkHourCents = o.optString("countersinkHourCents", ""),
        setupHourCents = o.optString("setupHourCents", ""),
        laserSetupMin = o.optString("laserSetupMin", "8"),
        bendSetupMin = o.optString("bendSetupMin", "12"),
        bendSetupPerBendMin = o.optString("bendSetupPerBendMin", "1,5"),
        secondsPerBend = o.optString("secondsPerBend", "6"),
        cutSpeedMmMin = o.optString("cutSpeedMmMin"),
        materialRatesJson = o.optString("materialRatesJson"),
        ownMaterialsJson = o.optString("ownMaterialsJson"),
        sapIdocUrl = o.optString("sapIdocUrl"),
        tubeHourCents = o.optString("tubeHourCents", ""),
        tubeSetupMin = o.optString("tubeSetupMin", "10"),
        tubeCutSpeedMmMin = o.optString("tubeCutSpeedMmMin", ""),
        tubeHandlingSec = o.optString("tubeHandlingSec", "30"),
        punchHourCents = o.optString("punchHourCents", ""),
        punchSetupMin = o.optString("punchSetupMin", "15"),
        punchHitsPerMin = o.optString("punchHitsPerMin", "300"),
        punchToolChangeSec = o.optString("punchToolChangeSec", "15"),
        punchNibblePitchMm = o.optString("punchNibblePitchMm", "3"),
        punchToolsMm = o.optString("punchToolsMm", ""),
        shopParametersFingerprint = o.optString("shopParametersFingerprint", ""),
        shopParametersConfirmedBy = o.optString("shopParametersConfirmedBy", ""),
        shopParametersConfirmedAt = o.optLong("shopParametersConfirmedAt", 0L),
        shopParametersConfirmationBasis = o.optString("shopParametersConfirmationBasis", ""),
        materialWastePercent = o.optString("materialWastePercent", ""),
    )

    /**
     * Writes every machine field except maxThicknessByGroupMm, which is left out when empty.
     * machineOf reads a missing map back as empty, so both forms load the same.
     */
    private fun machineJson(m: MachineProfile) = JSONObject().apply {
        put("maker", m.maker)
        put("model", m.model)
        put("forceTons", m.forceTons)
        put("workingLengthMm", m.workingLengthMm)
        put("quantity", m.quantity)
        put("toolingSystem", m.toolingSystem)
        // Stored by enum name. If a constant is renamed, older packs hold a name that no longer
        // matches, and machineOf falls back to PRESS_BRAKE.
        put("kind", m.kind.name)
        put("equipmentOrigin", m.equipmentOrigin)
        put("internalName", m.internalName)
        put("location", m.location)
        put("laserPowerKw", m.laserPowerKw)
        put("maxThicknessMm", m.maxThicknessMm)
        if (m.maxThicknessByGroupMm.isNotEmpty()) {
            put("maxThicknessByGroupMm", JSONObject(m.maxThicknessByGroupMm))
        }
        put("daylightMm", m.daylightMm)
        put("throatDepthMm", m.throatDepthMm)
        put("backgaugeTravelMm", m.backgaugeTravelMm)
        put("backgaugeFingerMm", m.backgaugeFingerMm)
        put("sideFrameGapMm", m.sideFrameGapMm)
        put("maxProfileMm", m.maxProfileMm)
        // Comes from stableId() rather than the raw machineId property. machineOf reads this key
        // back into machineId.
        put("machineId", m.stableId())
        put("active", m.active)
        put("hourlyRateCents", m.hourlyRateCents)
        put("setupTimeMin", m.setupTimeMin)
        put("cutSpeedMmMin", m.cutSpeedMmMin)
        put("secondsPerBend", m.secondsPerBend)
    }

    /**
     * Returns null instead of throwing when maker or model is missing or the profile cannot be
     * built, so one bad entry is skipped. Missing ints read as 0, quantity as 1. Doubles with no
     * default read as NaN.
     */
    private fun machineOf(o: JSONObject): MachineProfile? = runCatching {
        MachineProfile(
            maker = o.getString("maker"),
            model = o.getString("model"),
            forceTons = o.optInt("forceTons"),
            workingLengthMm = o.optInt("workingLengthMm"),
            quantity = o.optInt("quantity", 1),
            toolingSystem = o.optString("toolingSystem", "Universal"),
            kind = runCatching { MachineKind.valueOf(o.optString("kind", "PRESS_BRAKE")) }
                .getOrDefault(MachineKind.PRESS_BRAKE),
            internalName = o.optString("internalName"),
            location = o.optString("location"),
            equipmentOrigin = o.optString("equipmentOrigin", ""),
            laserPowerKw = o.optDouble("laserPowerKw"),
            maxThicknessMm = o.optDouble("maxThicknessMm"),
            maxThicknessByGroupMm = o.optJSONObject("maxThicknessByGroupMm")
                ?.let { obj ->
                    obj.keys().asSequence()
                        .associateWith { k -> obj.optDouble(k, 0.0) }
                        .filterValues { it > 0.0 }
                } ?: emptyMap(),
            daylightMm = o.optDouble("daylightMm"),
            throatDepthMm = o.optDouble("throatDepthMm"),
            backgaugeTravelMm = o.optDouble("backgaugeTravelMm"),
            backgaugeFingerMm = o.optDouble("backgaugeFingerMm"),
            sideFrameGapMm = o.optDouble("sideFrameGapMm"),
            maxProfileMm = o.optDouble("maxProfileMm", 0.0),
            machineId = o.optString("machineId", ""),
            active = o.optBoolean("active", true),
            hourlyRateCents = o.optString("hourlyRateCents", ""),
            setupTimeMin = o.optString("setupTimeMin", ""),
            cutSpeedMmMin = o.optString("cutSpeedMmMin", ""),
            secondsPerBend = o.optString("secondsPerBend", ""),
        )
    }.getOrNull()

    /**
     * machineIds is written as a JSON array of the ids this tool is tied to. Those ids are meant
     * to match the machineId values written by machineJson.
     */
    private fun toolJson(t: ToolSetup) = JSONObject().apply {
        put("name", t.name)
        put("punchRadiusMm", t.punchRadiusMm)
        put("dieOpeningMm", t.dieOpeningMm)
        put("maxForceTonsPerMeter", t.maxForceTonsPerMeter)
        put("availableLengthMm", t.availableLengthMm)
        put("validated", t.validated)
        put("quantity", t.quantity)
        put("toolingSystem", t.toolingSystem)
        put("equipmentOrigin", t.equipmentOrigin)
        put("machineIds", JSONArray(t.machineIds))
    }
}
