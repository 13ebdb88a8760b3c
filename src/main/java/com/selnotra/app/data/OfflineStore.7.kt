package com.selnotra.app.data

import android.content.Context
import com.selnotra.app.domain.LicenseStorage
import com.selnotra.app.domain.MaterialLibrary
import com.selnotra.app.domain.PricingRules
import com.selnotra.app.domain.PublishedShopSeed
import com.selnotra.app.domain.ToolSetup
import org.json.JSONArray
import org.json.JSONObject

class OfflineStore(context: Context) : LicenseStorage {
    /**
     * Required fields (name, punch radius, die opening, max force, available length) throw when
     * missing, and runCatching wraps the whole map, so one bad entry discards the entire stored
     * list, not just that tool.
     */
    fun loadTools(): List<ToolSetup> {
        // A stored list that cannot be parsed is treated as empty.
        val loaded = getPrefString("tools").takeIf(String::isNotBlank)?.let { stored -> runCatching { JSONArray(stored).let { array ->
            (0 until array.length()).map { item -> val obj = array.getJSONObject(item); val systemDefault = obj.optString("toolingSystem", "Universal")
                // Arguments are positional and must follow the ToolSetup constructor order.
                // Optional fields default to validated=false, quantity=1, toolingSystem
                // "Universal", an empty origin and no machine ids.
                ToolSetup(
                    obj.getString("name"),
                    obj.getDouble("punchRadiusMm"),
                    obj.getDouble("dieOpeningMm"),
                    obj.getDouble("maxForceTonsPerMeter"),
                    obj.getInt("availableLengthMm"),
                    obj.optBoolean("validated", false),
                    obj.optInt("quantity", 1),
                    systemDefault,
                    obj.optString("equipmentOrigin", ""),
                    (obj.optJSONArray("machineIds")?.let { arr -> (0 until arr.length()).map { i -> arr.optString(i) } } ?: emptyList()))
            }
        } }.getOrDefault(emptyList()) } ?: emptyList()
        // Seed the published shop tooling list once.
        val seeded = if (seedPending("tools")) PublishedShopSeed.withTools(loaded).also { seedDone("tools") } else loaded
        // Persist if seeding changed the list.
        if (seeded != loaded) saveTools(seeded)
        // The seed flag is set before the seeded list is saved, so seeding runs at most once even
        // if the list is later emptied.
        return seeded
    }
    fun saveTools(tools: List<ToolSetup>) {
        // Keys must match those read in loadTools. Renaming a required key makes every stored tool
        // unreadable on the next load.
        val array = JSONArray(); tools.forEach { tool -> array.put(JSONObject().apply {
            put("name", tool.name); put("punchRadiusMm", tool.punchRadiusMm); put("dieOpeningMm", tool.dieOpeningMm)
            put("maxForceTonsPerMeter", tool.maxForceTonsPerMeter); put("availableLengthMm", tool.availableLengthMm)
            put("validated", tool.validated)
            put("quantity", tool.quantity); put("toolingSystem", tool.toolingSystem); put("equipmentOrigin", tool.equipmentOrigin)
            // Machine ids are stored as a JSON string array and read back with optString.
            put("machineIds", org.json.JSONArray(tool.machineIds))
        }) }
        // Replaces the whole stored list; there is no per-tool update.
        setPref("tools", array.toString())
    }
    // PricingRules is persisted as individual preference strings.

    fun loadPricing(): PricingRules {
        // Only fields with ifBlank fall back when the stored value is blank: a blank
        // "rate_material" becomes "620", but a blank "rate_laser" stays blank. The "1,5" default
        // is text with a comma separator, not a parsed number.
        val stored = PricingRules(
            materialRateCents = getPrefString("rate_material", "620").ifBlank { "620" },
            laserBaseCents = getPrefString("rate_laser", "7250"),
            bendPerPartCents = getPrefString("rate_bend", "500"),
            setupCents = getPrefString("rate_setup", "3000"),
            logisticsCents = getPrefString("rate_logistics", "2400"),
            cutRateCentsPerMeter = getPrefString("rate_cut_meter", "180"),
            pierceCents = getPrefString("rate_pierce", "35"),
            notchCents = getPrefString("rate_notch", "80"),
            engraveCents = getPrefString("rate_engrave", "50"),
            engraveSpeedMmMin = getPrefString("time_engrave_speed", ""),
            engraveMachine = getPrefString("time_engrave_machine", ""),
            kFactorRule = getPrefString("shop_k_factor_rule", ""),
            engraveAreaMm2Min = getPrefString("time_engrave_area", ""),
            engraveTextSecPerChar = getPrefString("time_engrave_text", ""),
            engraveHourCents = getPrefString("rate_engrave_hour", ""),
            expressPercent = getPrefString("rate_express", "30").ifBlank { "30" },
            fastPercent = getPrefString("rate_fast", "15").ifBlank { "15" },
            // Released unless explicitly stored as "false".
            fastReleased = getPrefString("rate_fast_released", "true") != "false",
            expressReleased = getPrefString("rate_express_released", "true") != "false",
            pickupLogisticsCents = getPrefString("rate_pickup_logistics", ""),
            deliveryDays = getPrefString("rate_delivery_days", ""),
            vatPercent = getPrefString("rate_vat", "19").ifBlank { "19" },
            laserHourCents = getPrefString("rate_laser_hour", "9500"),
            bendHourCents = getPrefString("rate_bend_hour", "").ifBlank { "" },
            countersinkHourCents = getPrefString("rate_countersink_hour", "").ifBlank { "" },
            setupHourCents = getPrefString("rate_setup_hour", "").ifBlank { "" },
            laserSetupMin = getPrefString("time_laser_setup", "8"),
            bendSetupMin = getPrefString("time_bend_setup", "12"),
            bendSetupPerBendMin = getPrefString("time_bend_setup_each", "1,5"),
            secondsPerBend = getPrefString("time_seconds_per_bend", "6"),
            cutSpeedMmMin = getPrefString("time_cut_speed"),
            materialRatesJson = getPrefString("rate_material_table"),
            ownMaterialsJson = getPrefString("rate_own_materials"),
            materialWastePercent = getPrefString("rate_material_waste_percent"),
            sapIdocUrl = getPrefString("sap_idoc_url"),
            tubeHourCents = getPrefString("rate_tube_hour", "").ifBlank { "" },
            tubeSetupMin = getPrefString("time_tube_setup", "10").ifBlank { "10" },
            tubeCutSpeedMmMin = getPrefString("time_tube_speed", "").ifBlank { "" },
            tubeHandlingSec = getPrefString("time_tube_handling", "30").ifBlank { "30" },
            punchHourCents = getPrefString("rate_punch_hour", "").ifBlank { "" },
            punchSetupMin = getPrefString("time_punch_setup", "15").ifBlank { "15" },
            punchHitsPerMin = getPrefString("time_punch_hits", "300").ifBlank { "300" },
            punchToolChangeSec = getPrefString("time_punch_change", "15").ifBlank { "15" },
            punchNibblePitchMm = getPrefString("time_punch_pitch", "3").ifBlank { "3" },
            punchToolsMm = getPrefString("punch_tools", "").ifBlank { "" },
            shopParametersFingerprint = getPrefString("pricing_approval_fingerprint", "").ifBlank { "" },
            shopParametersConfirmedBy = getPrefString("pricing_approval_by", "").ifBlank { "" },
            shopParametersConfirmedAt = getPrefString("pricing_approval_at", "0").toLongOrNull() ?: 0L,
            shopParametersConfirmationBasis = getPrefString("pricing_approval_basis", "").ifBlank { "" })
        // Seed the published shop pricing once.
        val seeded = if (seedPending("pricing")) PublishedShopSeed.withPricing(stored).also { seedDone("pricing") } else stored
        // Saves only when seeding produced rules that differ by equals from what was stored.
        if (seeded != stored) savePricing(seeded)
        // Applied on every load so MaterialLibrary reflects the own-materials table even when
        // nothing is saved.
        MaterialLibrary.useOwn(seeded.ownMaterialsJson)
        return seeded
    }
    fun savePricing(rules: PricingRules) {
        // MaterialLibrary is updated before the preferences are written, so it holds the new table
        // as soon as this is called.
        MaterialLibrary.useOwn(rules.ownMaterialsJson)
        // Keys must match those read in loadPricing; a key written here under a different name
        // reads back as its default.
        edit {
            setPref("rate_material", rules.materialRateCents)
            setPref("rate_laser", rules.laserBaseCents)
            setPref("rate_bend", rules.bendPerPartCents)
            setPref("rate_setup", rules.setupCents)
            setPref("rate_logistics", rules.logisticsCents)
            setPref("rate_cut_meter", rules.cutRateCentsPerMeter)
            setPref("rate_pierce", rules.pierceCents)
            setPref("rate_notch", rules.notchCents)
            setPref("rate_engrave", rules.engraveCents)
            setPref("time_engrave_speed", rules.engraveSpeedMmMin)
            setPref("time_engrave_machine", rules.engraveMachine)
            setPref("shop_k_factor_rule", rules.kFactorRule)
            setPref("time_engrave_area", rules.engraveAreaMm2Min)
            setPref("time_engrave_text", rules.engraveTextSecPerChar)
            setPref("rate_engrave_hour", rules.engraveHourCents)
            setPref("rate_express", rules.expressPercent)
            setPref("rate_fast", rules.fastPercent)
            // Written as "true"/"false" so that loadPricing, which treats anything except "false"
            // as released, reads the same flag back.
            setPref("rate_fast_released", rules.fastReleased.toString())
            setPref("rate_express_released", rules.expressReleased.toString())
            setPref("rate_pickup_logistics", rules.pickupLogisticsCents)
            setPref("rate_delivery_days", rules.deliveryDays)
            setPref("rate_vat", rules.vatPercent)
            setPref("rate_laser_hour", rules.laserHourCents)
            setPref("rate_bend_hour", rules.bendHourCents)
            setPref("rate_countersink_hour", rules.countersinkHourCents)
            setPref("rate_setup_hour", rules.setupHourCents)
            setPref("time_laser_setup", rules.laserSetupMin)
            setPref("time_bend_setup", rules.bendSetupMin)
            setPref("time_bend_setup_each", rules.bendSetupPerBendMin)
            setPref("time_seconds_per_bend", rules.secondsPerBend)
            setPref("time_cut_speed", rules.cutSpeedMmMin)
            setPref("rate_material_table", rules.materialRatesJson)
            setPref("rate_own_materials", rules.ownMaterialsJson)
            setPref("rate_material_waste_percent", rules.materialWastePercent)
            setPref("sap_idoc_url", rules.sapIdocUrl)
            setPref("rate_tube_hour", rules.tubeHourCents)
            setPref("time_tube_setup", rules.tubeSetupMin)
            setPref("time_tube_speed", rules.tubeCutSpeedMmMin)
            setPref("time_tube_handling", rules.tubeHandlingSec)
            setPref("rate_punch_hour", rules.punchHourCents)
            setPref("time_punch_setup", rules.punchSetupMin)
            setPref("time_punch_hits", rules.punchHitsPerMin)
            setPref("time_punch_change", rules.punchToolChangeSec)
            setPref("time_punch_pitch", rules.punchNibblePitchMm)
            setPref("punch_tools", rules.punchToolsMm)
            setPref("pricing_approval_fingerprint", rules.shopParametersFingerprint)
            setPref("pricing_approval_by", rules.shopParametersConfirmedBy)
            // Stored as decimal text; loadPricing turns any non-numeric value into 0.
            setPref("pricing_approval_at", rules.shopParametersConfirmedAt.toString())
            setPref("pricing_approval_basis", rules.shopParametersConfirmationBasis)
        }
    }
}
