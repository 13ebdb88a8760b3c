package com.selnotra.app.data

import com.selnotra.app.domain.AddOnQuote
import com.selnotra.app.domain.NextLayerConfig
import com.selnotra.app.domain.OrderPositions
import com.selnotra.app.domain.QuoteCalculationEvidence
import com.selnotra.app.domain.QuoteCostBreakdown
import com.selnotra.app.domain.QuoteOfferVersion
import com.selnotra.app.domain.QuoteProcessStepEvidence
import com.selnotra.app.domain.QuoteProcessStepState
import com.selnotra.app.domain.ShopNotice
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each writer here is paired with a reader below that looks up the same literal keys. Renaming a
 * key on one side only makes stored data read back as defaults.
 */
object ShopPack {

    private fun evidenceJson(e: QuoteCalculationEvidence): JSONObject = JSONObject().apply {
        put("schemaVersion", e.schemaVersion)
        put("calculatedAtEpochMs", e.calculatedAtEpochMs)
        put("material", e.material)
        put("thicknessMm", e.thicknessMm)
        // Optional numeric fields are left out when null rather than written. The reader treats a
        // missing key and a JSON null the same way, so both come back as null.
        e.flatAreaMm2?.let { put("flatAreaMm2", it) }
        put("flatSource", e.flatSource)
        put("materialRateSource", e.materialRateSource)
        e.quantity?.let { put("quantity", it) }
        e.cutMinutes?.let { put("cutMinutes", it) }
        e.bendMinutes?.let { put("bendMinutes", it) }
        e.setupMinutes?.let { put("setupMinutes", it) }
        e.countersinkMinutes?.let { put("countersinkMinutes", it) }
        put("laserMachine", e.laserMachine)
        put("brakeMachine", e.brakeMachine)
        put("deliveryTier", e.deliveryTier)
        put("parametersConfirmed", e.parametersConfirmed)
        put("netCents", e.netCents)
        put("vatCents", e.vatCents)
        put("grossCents", e.grossCents)
        e.grossCentsPerPiece?.let { put("grossCentsPerPiece", it) }
        put("binding", e.binding)
        put("status", e.status)
        // Written as a plain string array. The reader takes each entry with optString, so
        // non-string entries come back as their string form.
        put("missingInputs", JSONArray().apply { e.missingInputs.forEach(::put) })
        put("reason", e.reason)
        put("priceSource", e.priceSource)
        put("processScope", e.processScope)
        put("manufacturingProcess", e.manufacturingProcess)
        put("processSteps", JSONArray().apply {
            e.processSteps.forEach { step ->
                put(JSONObject().apply {
                    put("code", step.code); put("label", step.label)
                    // Stored by enum constant name so that valueOf can parse it back. Renaming a
                    // constant makes older records read back as UNCLEAR.
                    put("state", step.state.name)
                    step.costCents?.let { put("costCents", it) }
                    put("note", step.note)
                })
            }
        })
        put("costBreakdown", JSONObject().apply {
            e.costBreakdown.materialRateCentsPerKg?.let { put("materialRateCentsPerKg", it) }
            e.costBreakdown.materialWeightKgPerPiece?.let { put("materialWeightKgPerPiece", it) }
            e.costBreakdown.materialConsumptionKgPerPiece?.let { put("materialConsumptionKgPerPiece", it) }
            e.costBreakdown.materialWastePercent?.let { put("materialWastePercent", it) }
            e.costBreakdown.materialCostCents?.let { put("materialCostCents", it) }
            e.costBreakdown.cutLengthMm?.let { put("cutLengthMm", it) }
            e.costBreakdown.laserHourlyRateCents?.let { put("laserHourlyRateCents", it) }
            e.costBreakdown.laserBaseCents?.let { put("laserBaseCents", it) }
            e.costBreakdown.cutRateCentsPerMeter?.let { put("cutRateCentsPerMeter", it) }
            e.costBreakdown.featureSurchargeCents?.let { put("featureSurchargeCents", it) }
            e.costBreakdown.laserCostCents?.let { put("laserCostCents", it) }
            e.costBreakdown.bendCountPerPiece?.let { put("bendCountPerPiece", it) }
            e.costBreakdown.bendHourlyRateCents?.let { put("bendHourlyRateCents", it) }
            e.costBreakdown.bendPerOperationCents?.let { put("bendPerOperationCents", it) }
            e.costBreakdown.bendCostCents?.let { put("bendCostCents", it) }
            e.costBreakdown.setupHourlyRateCents?.let { put("setupHourlyRateCents", it) }
            e.costBreakdown.fixedSetupCents?.let { put("fixedSetupCents", it) }
            e.costBreakdown.setupCostCents?.let { put("setupCostCents", it) }
            e.costBreakdown.logisticsCents?.let { put("logisticsCents", it) }
            e.costBreakdown.countersinkHourlyRateCents?.let { put("countersinkHourlyRateCents", it) }
            e.costBreakdown.countersinkCostCents?.let { put("countersinkCostCents", it) }
            e.costBreakdown.engraveElements?.let { put("engraveElements", it) }
            e.costBreakdown.engravePathMm?.let { put("engravePathMm", it) }
            e.costBreakdown.engraveAreaMm2?.let { put("engraveAreaMm2", it) }
            e.costBreakdown.engraveTextChars?.let { put("engraveTextChars", it) }
            e.costBreakdown.engraveMinutes?.let { put("engraveMinutes", it) }
            e.costBreakdown.engraveElementCents?.let { put("engraveElementCents", it) }
            e.costBreakdown.engraveHourlyRateCents?.let { put("engraveHourlyRateCents", it) }
            e.costBreakdown.engraveCostCents?.let { put("engraveCostCents", it) }
            e.costBreakdown.preDeliveryNetCents?.let { put("preDeliveryNetCents", it) }
            e.costBreakdown.deliveryMultiplier?.let { put("deliveryMultiplier", it) }
            e.costBreakdown.deliveredNetCents?.let { put("deliveredNetCents", it) }
            e.costBreakdown.vatPercent?.let { put("vatPercent", it) }
            put("laserRateSource", e.costBreakdown.laserRateSource)
            put("bendRateSource", e.costBreakdown.bendRateSource)
            put("setupRateSource", e.costBreakdown.setupRateSource)
        })
    }

    /**
     * Reading is lenient. Absent strings become "", absent longs and booleans become 0 and false,
     * and a missing costBreakdown object yields an all-null breakdown instead of failing.
     */
    private fun evidenceOf(e: JSONObject): QuoteCalculationEvidence {
        val b = e.optJSONObject("costBreakdown") ?: JSONObject()
        // Without the has/isNull guard, optDouble would return NaN for a missing key instead of
        // null.
        fun double(key: String) = if (b.has(key) && !b.isNull(key)) b.optDouble(key) else null
        val breakdown = QuoteCostBreakdown(
            materialRateCentsPerKg = double("materialRateCentsPerKg"),
            materialWeightKgPerPiece = double("materialWeightKgPerPiece"),
            materialConsumptionKgPerPiece = double("materialConsumptionKgPerPiece"),
            materialWastePercent = double("materialWastePercent"),
            materialCostCents = double("materialCostCents"),
            cutLengthMm = double("cutLengthMm"),
            laserHourlyRateCents = double("laserHourlyRateCents"),
            laserBaseCents = double("laserBaseCents"),
            cutRateCentsPerMeter = double("cutRateCentsPerMeter"),
            featureSurchargeCents = double("featureSurchargeCents"),
            laserCostCents = double("laserCostCents"),
            bendCountPerPiece = if (b.isNull("bendCountPerPiece")) null else b.optInt("bendCountPerPiece"),
            bendHourlyRateCents = double("bendHourlyRateCents"),
            bendPerOperationCents = double("bendPerOperationCents"),
            bendCostCents = double("bendCostCents"),
            setupHourlyRateCents = double("setupHourlyRateCents"),
            fixedSetupCents = double("fixedSetupCents"),
            setupCostCents = double("setupCostCents"),
            logisticsCents = double("logisticsCents"),
            countersinkHourlyRateCents = double("countersinkHourlyRateCents"),
            countersinkCostCents = double("countersinkCostCents"),
            engraveElements = double("engraveElements")?.toInt(),
            engravePathMm = double("engravePathMm"),
            engraveAreaMm2 = double("engraveAreaMm2"),
            engraveTextChars = double("engraveTextChars")?.toInt(),
            engraveMinutes = double("engraveMinutes"),
            engraveElementCents = double("engraveElementCents"),
            engraveHourlyRateCents = double("engraveHourlyRateCents"),
            engraveCostCents = double("engraveCostCents"),
            preDeliveryNetCents = double("preDeliveryNetCents"),
            deliveryMultiplier = double("deliveryMultiplier"),
            deliveredNetCents = if (b.isNull("deliveredNetCents")) null else b.optLong("deliveredNetCents"),
            vatPercent = double("vatPercent"),
            laserRateSource = b.optString("laserRateSource"),
            bendRateSource = b.optString("bendRateSource"),
            setupRateSource = b.optString("setupRateSource")
        )
        // Same absent-or-null to null rule as double() above, applied to top-level fields instead
        // of the breakdown.
        fun doubleField(key: String) = if (e.has(key) && !e.isNull(key)) e.optDouble(key) else null
        return QuoteCalculationEvidence(
            schemaVersion = e.optInt("schemaVersion", 1),
            calculatedAtEpochMs = e.optLong("calculatedAtEpochMs"),
            material = e.optString("material"),
            thicknessMm = e.optString("thicknessMm"),
            flatAreaMm2 = doubleField("flatAreaMm2"),
            flatSource = e.optString("flatSource"),
            materialRateSource = e.optString("materialRateSource"),
            quantity = if (e.isNull("quantity")) null else e.optInt("quantity"),
            costBreakdown = breakdown,
            cutMinutes = doubleField("cutMinutes"),
            bendMinutes = doubleField("bendMinutes"),
            setupMinutes = doubleField("setupMinutes"),
            countersinkMinutes = doubleField("countersinkMinutes"),
            laserMachine = e.optString("laserMachine"),
            brakeMachine = e.optString("brakeMachine"),
            deliveryTier = e.optString("deliveryTier"),
            parametersConfirmed = e.optBoolean("parametersConfirmed"),
            netCents = e.optLong("netCents"),
            vatCents = e.optLong("vatCents"),
            grossCents = e.optLong("grossCents"),
            grossCentsPerPiece = doubleField("grossCentsPerPiece"),
            binding = e.optBoolean("binding"),
            status = e.optString("status"),
            missingInputs = e.optJSONArray("missingInputs")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList(),
            reason = e.optString("reason"),
            priceSource = e.optString("priceSource", "CALCULATED"),
            processScope = e.optString("processScope", "UNKNOWN"),
            manufacturingProcess = e.optString("manufacturingProcess"),
            processSteps = e.optJSONArray("processSteps")?.let { a ->
                List(a.length()) { index ->
                    a.optJSONObject(index)?.let { p ->
                        QuoteProcessStepEvidence(
                            code = p.optString("code"),
                            label = p.optString("label"),
                            // Unknown or missing states fall back to UNCLEAR
                            state = runCatching { QuoteProcessStepState.valueOf(p.optString("state")) }
                                .getOrDefault(QuoteProcessStepState.UNCLEAR),
                            costCents = if (p.isNull("costCents")) null else p.optDouble("costCents"),
                            note = p.optString("note"))
                    }
                }.filterNotNull()
            } ?: emptyList()
        )
    }

    /**
     * Empty optional parts (no add-on, blank date or note, no positions) are left out entirely. On
     * reading they come back as null input to the codecs or as "".
     */
    private fun offerVersionJson(version: QuoteOfferVersion): JSONObject = JSONObject().apply {
        put("offerNumber", version.offerNumber)
        put("version", version.version)
        put("approvalStatus", version.approvalStatus)
        put("approvedAtEpochMs", version.approvedAtEpochMs)
        put("approvedBy", version.approvedBy)
        put("pdfRelativePath", version.pdfRelativePath)
        put("evidence", evidenceJson(version.evidence))
        // When the key is absent, the reader passes null from optJSONObject to
        // AddOnCodec.quoteFromJson.
        if (version.addOnQuote != AddOnQuote.None) put("addOnQuote", AddOnCodec.quoteToJson(version.addOnQuote))
        if (version.scheduledDate.isNotBlank()) put("scheduledDate", version.scheduledDate)
        if (version.revisionNote.isNotBlank()) put("revisionNote", version.revisionNote)
        if (version.positions.isNotEmpty()) put("positions", OrderPositions.toJson(version.positions))
    }

    /**
     * Any exception while building the version turns the whole entry into null rather than failing
     * the caller. Inside the lambda, `return null` returns from offerVersionOf itself, because
     * runCatching is inline. So a version without an evidence object is also dropped as null.
     */
    private fun offerVersionOf(o: JSONObject): QuoteOfferVersion? = runCatching {
        QuoteOfferVersion(
            offerNumber = o.optString("offerNumber"),
            version = o.optInt("version"),
            approvalStatus = o.optString("approvalStatus"),
            approvedAtEpochMs = o.optLong("approvedAtEpochMs"),
            approvedBy = o.optString("approvedBy"),
            pdfRelativePath = o.optString("pdfRelativePath"),
            evidence = o.optJSONObject("evidence")?.let(::evidenceOf) ?: return null,
            addOnQuote = AddOnCodec.quoteFromJson(o.optJSONObject("addOnQuote")),
            scheduledDate = o.optString("scheduledDate"),
            revisionNote = o.optString("revisionNote").take(1000),
            positions = OrderPositions.read(o)
        )
    }.getOrNull()

    /**
     * Every field is written. Only the id is mandatory when reading back.
     */
    private fun noticeJson(notice: ShopNotice): JSONObject = JSONObject().apply {
        put("id", notice.id); put("orderId", notice.orderId); put("ownerUserId", notice.ownerUserId)
        put("title", notice.title); put("detail", notice.detail); put("createdAt", notice.createdAt)
    }

    /**
     * The id is read with getString, which throws when the key is absent. runCatching turns that
     * into null, so notices without an id are dropped. All other fields default to "" or 0.
     */
    private fun noticeOf(o: JSONObject): ShopNotice? = runCatching {
        ShopNotice(
            id = o.getString("id"),
            orderId = o.optString("orderId"),
            ownerUserId = o.optString("ownerUserId"),
            title = o.optString("title"),
            detail = o.optString("detail"),
            createdAt = o.optLong("createdAt")
        )
    }.getOrNull()

    private fun nextLayerJson(config: NextLayerConfig): JSONObject = JSONObject().apply {
        put("serverUrl", config.serverUrl); put("camUrl", config.camUrl); put("paymentUrl", config.paymentUrl)
    }

    /**
     * Not wrapped in runCatching. Missing URLs simply become empty strings.
     */
    private fun nextLayerOf(o: JSONObject): NextLayerConfig = NextLayerConfig(
        serverUrl = o.optString("serverUrl"),
        camUrl = o.optString("camUrl"),
        paymentUrl = o.optString("paymentUrl")
    )

}
