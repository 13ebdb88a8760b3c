package com.selnotra.app.data

import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.PricingRules
import org.json.JSONArray
import org.json.JSONObject

internal class ShopPack(private val store: OfferStore) {

    /**
     * Führt eingehende Bestellungen lokal zusammen, ohne Belege zu verlieren.
     *
     * Die eingehende Bestellung gewinnt. Ein leerer Angebots-PDF-Pfad und leere
     * Zusatzleistungen überschreiben die lokalen Werte aber nicht, und die
     * Angebotsversionen beider Seiten werden vereinigt.
     */
    fun mergeOrders(current: List<LocalOrder>, incoming: List<LocalOrder>): List<LocalOrder> {
        // Keyed by id, so a later entry with the same id replaces an earlier one, even within
        // current.
        val byId = LinkedHashMap<String, LocalOrder>()
        current.forEach { order -> byId[order.id] = order }
        incoming.forEach { remote ->
            val local = byId[remote.id]
            // The incoming order replaces the local one. A blank PDF path or an empty add-on list
            // keeps the local value, so a sparse remote copy never erases local documents.
            byId[remote.id] = if (local == null) remote else remote.copy(
                offerPdfRelativePath = remote.offerPdfRelativePath.ifBlank { local.offerPdfRelativePath },
                offerVersions = (local.offerVersions + remote.offerVersions)
                    .distinctBy { it.offerNumber to it.version },
                addOns = remote.addOns.ifEmpty { local.addOns },
            )
        }
        // sortedByDescending is stable. Orders with equal createdAt keep insertion order: current
        // orders first, then orders that exist only in incoming.
        return byId.values.sortedByDescending { it.createdAt }
    }

    /**
     * A null array gives an empty list, and entries that are not objects are dropped without
     * error.
     */
    private fun arrayOf(array: JSONArray?): List<JSONObject> = if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    private fun companyJson(company: CompanyProfile) = JSONObject().apply {
        put("name", company.name)
        put("street", company.street)
        put("zip", company.zip)
        put("city", company.city)
        put("countryCode", company.countryCode)
        put("vatId", company.vatId)
        put("email", company.email)
        put("phone", company.phone)
        put("iban", company.iban)
        put("logoPath", company.logoPath)
        put("ossRegistered", company.ossRegistered)
        put("holidayRegion", company.holidayRegion)
        put("closedDays", company.closedDays)
    }

    /**
     * Missing keys become empty strings, and ossRegistered defaults to false.
     */
    private fun companyOf(item: JSONObject) = CompanyProfile(
        name = item.optString("name"),
        street = item.optString("street"),
        zip = item.optString("zip"),
        city = item.optString("city"),
        countryCode = item.optString("countryCode", "DE").ifBlank { "DE" },
        vatId = item.optString("vatId"),
        email = item.optString("email"),
        phone = item.optString("phone"),
        iban = item.optString("iban"),
        logoPath = item.optString("logoPath"),
        ossRegistered = item.optBoolean("ossRegistered", false),
        holidayRegion = item.optString("holidayRegion"),
        closedDays = item.optString("closedDays"),
    )

    private fun pricingJson(rules: PricingRules) = JSONObject().apply {
            put("materialRateCents", rules.materialRateCents); put("laserBaseCents", rules.laserBaseCents); put("bendPerPartCents", rules.bendPerPartCents)
            put("setupCents", rules.setupCents); put("logisticsCents", rules.logisticsCents); put("cutRateCentsPerMeter", rules.cutRateCentsPerMeter)
            put("pierceCents", rules.pierceCents); put("notchCents", rules.notchCents); put("engraveCents", rules.engraveCents)
            put("expressPercent", rules.expressPercent); put("fastPercent", rules.fastPercent); put("vatPercent", rules.vatPercent)
            // Verfügbarkeitsflags nur bei Abweichung vom Freigegeben-Standard speichern
            if (!rules.fastReleased) put("fastReleased", false)
            if (!rules.expressReleased) put("expressReleased", false)
            // Optionale Abholpreise/Lieferzeiten nur bei Bedarf speichern
            if (rules.pickupLogisticsCents.isNotBlank()) put("pickupLogisticsCents", rules.pickupLogisticsCents)
            if (rules.deliveryDays.isNotBlank()) put("deliveryDays", rules.deliveryDays)
            if (rules.engraveSpeedMmMin.isNotBlank()) put("engraveSpeedMmMin", rules.engraveSpeedMmMin)
            if (rules.engraveMachine.isNotBlank()) put("engraveMachine", rules.engraveMachine)
            if (rules.kFactorRule.isNotBlank()) put("kFactorRule", rules.kFactorRule)
            if (rules.engraveAreaMm2Min.isNotBlank()) put("engraveAreaMm2Min", rules.engraveAreaMm2Min)
            if (rules.engraveTextSecPerChar.isNotBlank()) put("engraveTextSecPerChar", rules.engraveTextSecPerChar)
            if (rules.engraveHourCents.isNotBlank()) put("engraveHourCents", rules.engraveHourCents)
            // Teil-Zeitbasis (Maschinenpark)
            put("laserHourCents", rules.laserHourCents); put("bendHourCents", rules.bendHourCents); put("countersinkHourCents", rules.countersinkHourCents); put("setupHourCents", rules.setupHourCents)
            put("laserSetupMin", rules.laserSetupMin); put("bendSetupMin", rules.bendSetupMin); put("bendSetupPerBendMin", rules.bendSetupPerBendMin)
            put("secondsPerBend", rules.secondsPerBend); put("cutSpeedMmMin", rules.cutSpeedMmMin)
            // Aktive Materialstammliste und eigene Materialien reisen mit
            put("materialRatesJson", rules.materialRatesJson)
            put("ownMaterialsJson", rules.ownMaterialsJson)
            // Materialeinsatz
            put("materialWastePercent", rules.materialWastePercent)
            put("sapIdocUrl", rules.sapIdocUrl)
            // Rohr-Parameter
            put("tubeHourCents", rules.tubeHourCents)
            put("tubeSetupMin", rules.tubeSetupMin)
            put("tubeCutSpeedMmMin", rules.tubeCutSpeedMmMin)
            put("tubeHandlingSec", rules.tubeHandlingSec)
            // Stanz-Parameter
            put("punchHourCents", rules.punchHourCents)
            put("punchSetupMin", rules.punchSetupMin)
            put("punchHitsPerMin", rules.punchHitsPerMin)
            put("punchToolChangeSec", rules.punchToolChangeSec)
            put("punchNibblePitchMm", rules.punchNibblePitchMm)
            put("punchToolsMm", rules.punchToolsMm)
            put("shopParametersFingerprint", rules.shopParametersFingerprint)
            put("shopParametersConfirmedBy", rules.shopParametersConfirmedBy)
            put("shopParametersConfirmedAt", rules.shopParametersConfirmedAt)
            put("shopParametersConfirmationBasis", rules.shopParametersConfirmationBasis)
        }

}
