package com.selnotra.app.data

import com.selnotra.app.domain.OrderPositions
import com.selnotra.app.domain.QuoteCalculationEvidence
import com.selnotra.app.domain.QuoteCostBreakdown
import com.selnotra.app.domain.QuoteOfferVersion
import com.selnotra.app.domain.QuoteProcessStepEvidence
import com.selnotra.app.domain.QuoteProcessStepState
import org.json.JSONArray
import org.json.JSONObject

/**
 * org.json's put removes the key when given a Kotlin null, so JSONObject.NULL is written to keep
 * the key present as an explicit null. A NaN or infinite value makes put throw.
 */
private fun JSONObject.putOptionalNumber(key: String, value: Number?) {
    put(key, value ?: JSONObject.NULL)
}

/**
 * A missing key, a JSON null and a non-numeric value all read as null: optDouble returns NaN for
 * these, and the isFinite check drops NaN along with infinities.
 */
private fun JSONObject.optionalDouble(key: String): Double? =
    if (!has(key) || isNull(key)) null else optDouble(key).takeIf { it.isFinite() }

private fun QuoteCostBreakdown.toJson(): JSONObject = JSONObject().apply {
    putOptionalNumber("materialRateCentsPerKg", materialRateCentsPerKg)
    putOptionalNumber("materialWeightKgPerPiece", materialWeightKgPerPiece)
    putOptionalNumber("materialConsumptionKgPerPiece", materialConsumptionKgPerPiece)
    putOptionalNumber("materialWastePercent", materialWastePercent)
    putOptionalNumber("materialCostCents", materialCostCents)
    putOptionalNumber("cutLengthMm", cutLengthMm)
    putOptionalNumber("laserHourlyRateCents", laserHourlyRateCents)
    putOptionalNumber("laserBaseCents", laserBaseCents)
    putOptionalNumber("cutRateCentsPerMeter", cutRateCentsPerMeter)
    putOptionalNumber("featureSurchargeCents", featureSurchargeCents)
    putOptionalNumber("engraveElements", engraveElements)
    putOptionalNumber("engravePathMm", engravePathMm)
    putOptionalNumber("engraveAreaMm2", engraveAreaMm2)
    putOptionalNumber("engraveTextChars", engraveTextChars)
    putOptionalNumber("engraveMinutes", engraveMinutes)
    putOptionalNumber("engraveElementCents", engraveElementCents)
    putOptionalNumber("engraveHourlyRateCents", engraveHourlyRateCents)
    putOptionalNumber("engraveCostCents", engraveCostCents)
    putOptionalNumber("laserCostCents", laserCostCents)
    putOptionalNumber("bendCountPerPiece", bendCountPerPiece)
    putOptionalNumber("bendHourlyRateCents", bendHourlyRateCents)
    putOptionalNumber("bendPerOperationCents", bendPerOperationCents)
    putOptionalNumber("bendCostCents", bendCostCents)
    putOptionalNumber("setupHourlyRateCents", setupHourlyRateCents)
    putOptionalNumber("fixedSetupCents", fixedSetupCents)
    putOptionalNumber("setupCostCents", setupCostCents)
    putOptionalNumber("logisticsCents", logisticsCents)
    putOptionalNumber("countersinkHourlyRateCents", countersinkHourlyRateCents)
    putOptionalNumber("countersinkCostCents", countersinkCostCents)
    putOptionalNumber("preDeliveryNetCents", preDeliveryNetCents)
    putOptionalNumber("deliveryMultiplier", deliveryMultiplier)
    putOptionalNumber("deliveredNetCents", deliveredNetCents)
    putOptionalNumber("vatPercent", vatPercent)
    put("laserRateSource", laserRateSource)
    put("bendRateSource", bendRateSource)
    put("setupRateSource", setupRateSource)
}

/**
 * isNull is also true for a missing key, so bendCountPerPiece and deliveredNetCents read as null
 * when absent. The engrave counts go through optionalDouble and toInt, which truncates, so 3.9
 * becomes 3.
 */
private fun JSONObject.toQuoteCostBreakdown(): QuoteCostBreakdown = QuoteCostBreakdown(
    materialRateCentsPerKg = optionalDouble("materialRateCentsPerKg"),
    materialWeightKgPerPiece = optionalDouble("materialWeightKgPerPiece"),
    materialConsumptionKgPerPiece = optionalDouble("materialConsumptionKgPerPiece"),
    materialWastePercent = optionalDouble("materialWastePercent"),
    materialCostCents = optionalDouble("materialCostCents"),
    cutLengthMm = optionalDouble("cutLengthMm"),
    laserHourlyRateCents = optionalDouble("laserHourlyRateCents"),
    laserBaseCents = optionalDouble("laserBaseCents"),
    cutRateCentsPerMeter = optionalDouble("cutRateCentsPerMeter"),
    featureSurchargeCents = optionalDouble("featureSurchargeCents"),
    laserCostCents = optionalDouble("laserCostCents"),
    bendCountPerPiece = if (isNull("bendCountPerPiece")) null else optInt("bendCountPerPiece"),
    bendHourlyRateCents = optionalDouble("bendHourlyRateCents"),
    bendPerOperationCents = optionalDouble("bendPerOperationCents"),
    bendCostCents = optionalDouble("bendCostCents"),
    setupHourlyRateCents = optionalDouble("setupHourlyRateCents"),
    fixedSetupCents = optionalDouble("fixedSetupCents"),
    setupCostCents = optionalDouble("setupCostCents"),
    logisticsCents = optionalDouble("logisticsCents"),
    countersinkHourlyRateCents = optionalDouble("countersinkHourlyRateCents"),
    countersinkCostCents = optionalDouble("countersinkCostCents"),
    preDeliveryNetCents = optionalDouble("preDeliveryNetCents"),
    deliveryMultiplier = optionalDouble("deliveryMultiplier"),
    deliveredNetCents = if (isNull("deliveredNetCents")) null else optLong("deliveredNetCents"),
    vatPercent = optionalDouble("vatPercent"),
    laserRateSource = optString("laserRateSource"),
    engraveElements = optionalDouble("engraveElements")?.toInt(),
    engravePathMm = optionalDouble("engravePathMm"),
    engraveAreaMm2 = optionalDouble("engraveAreaMm2"),
    engraveTextChars = optionalDouble("engraveTextChars")?.toInt(),
    engraveMinutes = optionalDouble("engraveMinutes"),
    engraveElementCents = optionalDouble("engraveElementCents"),
    engraveHourlyRateCents = optionalDouble("engraveHourlyRateCents"),
    engraveCostCents = optionalDouble("engraveCostCents"),
    bendRateSource = optString("bendRateSource"),
    setupRateSource = optString("setupRateSource")
)

private fun QuoteCalculationEvidence.toJson(): JSONObject = JSONObject().apply {
    put("schemaVersion", schemaVersion)
    put("calculatedAtEpochMs", calculatedAtEpochMs)
    put("material", material)
    put("thicknessMm", thicknessMm)
    putOptionalNumber("flatAreaMm2", flatAreaMm2)
    put("flatSource", flatSource)
    put("materialRateSource", materialRateSource)
    putOptionalNumber("quantity", quantity)
    put("costBreakdown", costBreakdown.toJson())
    putOptionalNumber("cutMinutes", cutMinutes)
    putOptionalNumber("bendMinutes", bendMinutes)
    putOptionalNumber("setupMinutes", setupMinutes)
    putOptionalNumber("countersinkMinutes", countersinkMinutes)
    put("laserMachine", laserMachine)
    put("brakeMachine", brakeMachine)
    put("deliveryTier", deliveryTier)
    put("parametersConfirmed", parametersConfirmed)
    put("netCents", netCents)
    put("vatCents", vatCents)
    put("grossCents", grossCents)
    putOptionalNumber("grossCentsPerPiece", grossCentsPerPiece)
    put("binding", binding)
    put("status", status)
    put("missingInputs", JSONArray(missingInputs))
    put("reason", reason)
    put("priceSource", priceSource)
    put("processScope", processScope)
    put("manufacturingProcess", manufacturingProcess)
    put("processSteps", JSONArray().apply {
        processSteps.forEach { step ->
            put(JSONObject().apply {
                put("code", step.code)
                put("label", step.label)
                // Steps are stored by enum constant name. Renaming a QuoteProcessStepState
                // constant makes stored steps read back as UNCLEAR.
                put("state", step.state.name)
                putOptionalNumber("costCents", step.costCents)
                put("note", step.note)
            })
        }
    })
}

/**
 * Absent keys take defaults. schemaVersion becomes 1, priceSource becomes "CALCULATED",
 * processScope becomes "UNKNOWN", and costBreakdown becomes an empty QuoteCostBreakdown(). Strings
 * default to empty, numbers to 0 and booleans to false.
 */
private fun JSONObject.toQuoteCalculationEvidence(): QuoteCalculationEvidence = QuoteCalculationEvidence(
    schemaVersion = optInt("schemaVersion", 1),
    calculatedAtEpochMs = optLong("calculatedAtEpochMs"),
    material = optString("material"),
    thicknessMm = optString("thicknessMm"),
    flatAreaMm2 = optionalDouble("flatAreaMm2"),
    flatSource = optString("flatSource"),
    materialRateSource = optString("materialRateSource"),
    quantity = if (isNull("quantity")) null else optInt("quantity"),
    costBreakdown = optJSONObject("costBreakdown")?.toQuoteCostBreakdown() ?: QuoteCostBreakdown(),
    cutMinutes = optionalDouble("cutMinutes"),
    bendMinutes = optionalDouble("bendMinutes"),
    setupMinutes = optionalDouble("setupMinutes"),
    countersinkMinutes = optionalDouble("countersinkMinutes"),
    laserMachine = optString("laserMachine"),
    brakeMachine = optString("brakeMachine"),
    deliveryTier = optString("deliveryTier"),
    parametersConfirmed = optBoolean("parametersConfirmed"),
    netCents = optLong("netCents"),
    vatCents = optLong("vatCents"),
    grossCents = optLong("grossCents"),
    grossCentsPerPiece = optionalDouble("grossCentsPerPiece"),
    binding = optBoolean("binding"),
    status = optString("status"),
    missingInputs = optJSONArray("missingInputs")?.let { array ->
        (0 until array.length()).map { array.optString(it) }
    }.orEmpty(),
    reason = optString("reason"),
    priceSource = optString("priceSource", "CALCULATED"),
    processScope = optString("processScope", "UNKNOWN"),
    manufacturingProcess = optString("manufacturingProcess"),
    processSteps = optJSONArray("processSteps")?.let { array ->
        (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let { step ->
                QuoteProcessStepEvidence(
                    code = step.optString("code"),
                    label = step.optString("label"),
                    state = runCatching {
                        // valueOf throws for an unknown or blank name. Catching it here keeps the
                        // step and marks it UNCLEAR instead of losing the whole evidence entry.
                        QuoteProcessStepState.valueOf(step.optString("state"))
                    }.getOrDefault(QuoteProcessStepState.UNCLEAR),
                    costCents = if (step.has("costCents") && !step.isNull("costCents")) {
                        // The has/isNull check keeps a missing or null cost as null instead of
                        // NaN.
                        step.optDouble("costCents")
                    } else null,
                    note = step.optString("note")
                )
            }
        }
    }.orEmpty()
)

private fun QuoteOfferVersion.toJson(): JSONObject = JSONObject().apply {
    put("offerNumber", offerNumber)
    put("version", version)
    put("approvalStatus", approvalStatus)
    put("approvedAtEpochMs", approvedAtEpochMs)
    put("approvedBy", approvedBy)
    put("pdfRelativePath", pdfRelativePath)
    // A single-element array is written so the reader can reuse decodeQuoteEvidence and take the
    // first entry.
    put("calculationEvidence", JSONArray().put(calculationEvidence.toJson()))
    // The key is written only when addOnQuote is non-null.
    addOnQuote?.let { put("addOnQuote", AddOnCodec.quoteToJson(it)) }
    // Blank values are left out of the payload.
    if (scheduledDate.isNotBlank()) put("scheduledDate", scheduledDate)
    // The reader's optString turns a missing key back into an empty string, so blank values still
    // round-trip.
    if (revisionNote.isNotBlank()) put("revisionNote", revisionNote)
    OrderPositions.put(this, positions)
}

/**
 * Any exception while building the version, including first() on empty evidence, yields null
 * instead of propagating.
 */
private fun JSONObject.toOfferVersion(): QuoteOfferVersion? = runCatching {
    // A missing or empty calculationEvidence array decodes to no entries, so first() throws and
    // the whole version reads as null. revisionNote is capped at 1000 characters only when read,
    // not when written.
    QuoteOfferVersion(
        offerNumber = optString("offerNumber"),
        version = optInt("version"),
        approvalStatus = optString("approvalStatus"),
        approvedAtEpochMs = optLong("approvedAtEpochMs"),
        approvedBy = optString("approvedBy"),
        pdfRelativePath = optString("pdfRelativePath"),
        calculationEvidence = decodeQuoteEvidence(optJSONArray("calculationEvidence")?.toString().orEmpty()).first(),
        addOnQuote = AddOnCodec.quoteFromJson(optJSONObject("addOnQuote")),
        scheduledDate = optString("scheduledDate"),
        revisionNote = optString("revisionNote").take(1000),
        positions = OrderPositions.read(this)
    )
}.getOrNull()

/**
 * Entries are written in list order, and decodeQuoteEvidence preserves that order.
 */
fun encodeQuoteEvidence(values: List<QuoteCalculationEvidence>): JSONArray = JSONArray().apply {
    values.forEach { put(it.toJson()) }
}

/**
 * Unreadable entries are skipped; input that is not a JSON array yields an empty list.
 */
fun decodeQuoteEvidence(json: String): List<QuoteCalculationEvidence> = runCatching {
    // The JSONArray constructor throws on anything that is not an array. The outer runCatching
    // turns that into an empty list.
    val array = JSONArray(json)
    (0 until array.length()).mapNotNull { index ->
        runCatching { array.optJSONObject(index)?.toQuoteCalculationEvidence() }.getOrNull()
    }
}.getOrDefault(emptyList())
