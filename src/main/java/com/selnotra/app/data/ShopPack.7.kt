/*
 * Turns a quote's calculation evidence into an org.json tree: a top-level object for quote-wide
 * inputs and totals, a nested costBreakdown object for per-cost rates and amounts, and a
 * processSteps array with one object per step. Values that may be absent are written as explicit
 * JSON null so their keys stay present. The engraving block is the exception and is left out
 * entirely when no engrave elements were recorded. Nothing is shared between calls, so the result
 * depends only on the evidence passed in.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.QuoteCalculationEvidence
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no fields; the serializer below reads only its argument and builds a fresh JSONObject on
 * each call.
 */
class ShopPack {

    // Converts a quote's calculation evidence into a JSON object, including its cost breakdown and process steps.
    private fun evidenceJson(e: QuoteCalculationEvidence): JSONObject = JSONObject().also { evidenceObj ->
        evidenceObj.put("schemaVersion", e.schemaVersion)
        evidenceObj.put("calculatedAtEpochMs", e.calculatedAtEpochMs)
        evidenceObj.put("material", e.material)
        evidenceObj.put("thicknessMm", e.thicknessMm)
        // In org.json, put with a Kotlin null removes the key, so each nullable value falls back
        // to JSONObject.NULL and a reader sees flatAreaMm2: null rather than a missing key.
        evidenceObj.put("flatAreaMm2", e.flatAreaMm2 ?: JSONObject.NULL)
        evidenceObj.put("flatSource", e.flatSource)
        evidenceObj.put("materialRateSource", e.materialRateSource)
        evidenceObj.put("quantity", e.quantity ?: JSONObject.NULL)
        evidenceObj.put("costBreakdown", JSONObject().also { costObj ->
            val b = e.costBreakdown
            costObj.put("materialRateCentsPerKg", b.materialRateCentsPerKg ?: JSONObject.NULL)
            costObj.put("materialWeightKgPerPiece", b.materialWeightKgPerPiece ?: JSONObject.NULL)
            costObj.put("materialConsumptionKgPerPiece", b.materialConsumptionKgPerPiece ?: JSONObject.NULL)
            costObj.put("materialWastePercent", b.materialWastePercent ?: JSONObject.NULL)
            costObj.put("materialCostCents", b.materialCostCents ?: JSONObject.NULL)
            costObj.put("cutLengthMm", b.cutLengthMm ?: JSONObject.NULL)
            costObj.put("laserHourlyRateCents", b.laserHourlyRateCents ?: JSONObject.NULL)
            costObj.put("laserBaseCents", b.laserBaseCents ?: JSONObject.NULL)
            costObj.put("cutRateCentsPerMeter", b.cutRateCentsPerMeter ?: JSONObject.NULL)
            costObj.put("featureSurchargeCents", b.featureSurchargeCents ?: JSONObject.NULL)
            // The eight engrave keys are written only when engraveElements is non-null; otherwise
            // they are absent from costBreakdown, not null.
            b.engraveElements?.let { elements ->
                costObj.put("engraveElements", elements)
                costObj.put("engravePathMm", b.engravePathMm ?: JSONObject.NULL)
                costObj.put("engraveAreaMm2", b.engraveAreaMm2 ?: JSONObject.NULL)
                costObj.put("engraveTextChars", b.engraveTextChars ?: JSONObject.NULL)
                costObj.put("engraveMinutes", b.engraveMinutes ?: JSONObject.NULL)
                costObj.put("engraveElementCents", b.engraveElementCents ?: JSONObject.NULL)
                costObj.put("engraveHourlyRateCents", b.engraveHourlyRateCents ?: JSONObject.NULL)
                costObj.put("engraveCostCents", b.engraveCostCents ?: JSONObject.NULL)
            }
            // Placed after the engraving block and outside it, so laserCostCents is present
            // whether or not engraving was recorded.
            costObj.put("laserCostCents", b.laserCostCents ?: JSONObject.NULL)
            costObj.put("bendCountPerPiece", b.bendCountPerPiece ?: JSONObject.NULL)
            costObj.put("bendHourlyRateCents", b.bendHourlyRateCents ?: JSONObject.NULL)
            costObj.put("bendPerOperationCents", b.bendPerOperationCents ?: JSONObject.NULL)
            costObj.put("bendCostCents", b.bendCostCents ?: JSONObject.NULL)
            costObj.put("setupHourlyRateCents", b.setupHourlyRateCents ?: JSONObject.NULL)
            costObj.put("fixedSetupCents", b.fixedSetupCents ?: JSONObject.NULL)
            costObj.put("setupCostCents", b.setupCostCents ?: JSONObject.NULL)
            costObj.put("logisticsCents", b.logisticsCents ?: JSONObject.NULL)
            costObj.put("countersinkHourlyRateCents", b.countersinkHourlyRateCents ?: JSONObject.NULL)
            costObj.put("countersinkCostCents", b.countersinkCostCents ?: JSONObject.NULL)
            costObj.put("preDeliveryNetCents", b.preDeliveryNetCents ?: JSONObject.NULL)
            costObj.put("deliveryMultiplier", b.deliveryMultiplier ?: JSONObject.NULL)
            costObj.put("deliveredNetCents", b.deliveredNetCents ?: JSONObject.NULL)
            costObj.put("vatPercent", b.vatPercent ?: JSONObject.NULL)
            // These three rate-source values have no NULL fallback; if one is null, org.json drops
            // its key instead of writing null.
            costObj.put("laserRateSource", b.laserRateSource)
            costObj.put("bendRateSource", b.bendRateSource)
            costObj.put("setupRateSource", b.setupRateSource)
        })
        evidenceObj.put("cutMinutes", e.cutMinutes ?: JSONObject.NULL)
        evidenceObj.put("bendMinutes", e.bendMinutes ?: JSONObject.NULL)
        evidenceObj.put("setupMinutes", e.setupMinutes ?: JSONObject.NULL)
        evidenceObj.put("countersinkMinutes", e.countersinkMinutes ?: JSONObject.NULL)
        evidenceObj.put("laserMachine", e.laserMachine)
        evidenceObj.put("brakeMachine", e.brakeMachine)
        evidenceObj.put("deliveryTier", e.deliveryTier)
        evidenceObj.put("parametersConfirmed", e.parametersConfirmed)
        evidenceObj.put("netCents", e.netCents)
        evidenceObj.put("vatCents", e.vatCents)
        evidenceObj.put("grossCents", e.grossCents)
        evidenceObj.put("grossCentsPerPiece", e.grossCentsPerPiece ?: JSONObject.NULL)
        evidenceObj.put("binding", e.binding)
        evidenceObj.put("status", e.status)
        // Builds a new array from the elements of missingInputs, so an empty list is written as []
        // rather than null.
        evidenceObj.put("missingInputs", JSONArray(e.missingInputs))
        evidenceObj.put("reason", e.reason)
        evidenceObj.put("priceSource", e.priceSource)
        evidenceObj.put("processScope", e.processScope)
        evidenceObj.put("manufacturingProcess", e.manufacturingProcess)
        evidenceObj.put("processSteps", JSONArray().also { stepsArr ->
            e.processSteps.forEach { p ->
                stepsArr.put(JSONObject().apply {
                    // state is written as its name string rather than the object itself, and
                    // costCents uses the same JSON-null fallback as the fields above.
                    put("code", p.code); put("label", p.label); put("state", p.state.name)
                    put("costCents", p.costCents ?: JSONObject.NULL); put("note", p.note)
                })
            }
        })
    }
}
