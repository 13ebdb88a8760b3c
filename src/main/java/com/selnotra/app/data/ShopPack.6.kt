package com.selnotra.app.data

import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.Handover
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderPositions
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.QuoteOfferVersion
import org.json.JSONObject

object ShopPack {
    // Rebuilds a stored order; yields null when a required field is missing or malformed.
    private fun orderOf(item: JSONObject): LocalOrder? = runCatching {
        // Arguments before requestNumber are positional, so their order must match the LocalOrder
        // constructor. A missing key read with getString or getLong throws, which makes the whole
        // order null. Unknown tier or status names fall back to STANDARD and REQUESTED instead.
        // Evidence entries that fail to parse are dropped one by one. A non-object offer slot is
        // read as an empty object. Blank attachment paths are skipped.
        LocalOrder(
            item.getString("id"), item.getString("company"), item.optString("email"),
            item.optString("reference"), item.getString("fileName"), item.optString("localFilePath"),
            item.optString("fileMimeType"), item.optLong("fileSizeBytes"),
            item.getString("material"), item.getString("thicknessMm"),
            item.getString("quantity"), item.optString("requestedDeliveryDate"),
            runCatching { DeliveryTier.valueOf(item.getString("deliveryTier")) }.getOrDefault(DeliveryTier.STANDARD),
            Handover.of(item.optString("handover", "DELIVERY")), item.getLong("grossCents"),
            item.optBoolean("automaticFeasibility"), item.optBoolean("technicallyApproved"), item.optString("technicalProtocolId"),
            item.optString("approvedMachineLabel"), item.optString("approvedToolLabel"), item.optString("approvedHypothesisId"),
            item.optInt("approvedConfidencePercent"), item.optDouble("approvedRequiredForceTons"), item.optString("approvedFlangeChainMm"),
            item.optDouble("approvedFlatLengthMm"), item.optString("approvedBendDirections"), item.optString("approvedHoleSpecifications"), item.optString("approvedNotchSpecifications"),
            item.optString("confirmedEvidenceKeys"), item.optString("fileLineChoices"), item.optString("invoiceNumber"),
            item.optString("approvalChecks"), item.optString("approvedFileSha256"), item.optLong("approvedAt"),
            item.optDouble("cutMinutes"), item.optDouble("bendMinutes"), item.optDouble("setupMinutes"), item.optDouble("countersinkMinutes", 0.0),
            item.optString("assignedLaserLabel"), item.optString("assignedBrakeLabel"), item.optString("customerNote"), item.optString("dimensionChanges"),
            item.optString("shopReply"), item.optString("ownerUserId"),
            runCatching { OrderStatus.valueOf(item.getString("status")) }.getOrDefault(OrderStatus.REQUESTED),
            item.getLong("createdAt"), item.optString("serviceDate"), item.optString("offerPdfRelativePath"),
            item.optString("serverShopId"), item.optString("serverRequestId"), item.optString("serverFileIdsJson", "{}"),
            item.optString("syncStatus", "LOCAL_ONLY"), item.optString("syncError"),
            item.optJSONArray("originalAttachmentPaths")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter(String::isNotBlank) }.orEmpty(),
            requestNumber = item.optString("requestNumber"),
            quoteEvidence = item.optJSONArray("quoteEvidence")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { e -> runCatching { evidenceOf(e) }.getOrNull() } } }.orEmpty(),
            offerVersions = item.optJSONArray("offerVersions")?.let { a -> (0 until a.length()).mapNotNull { offerVersionOf(a.optJSONObject(it) ?: JSONObject()) } }.orEmpty(),
            addOns = AddOnCodec.orderFromJson(item.optJSONObject("addOns")),
            commerce = OrderFlowCodec.fromJson(item.optJSONObject("commerce")),
            positions = OrderPositions.read(item),
            kFactorEntered = item.optString("kFactorEntered"),
            documentLanguage = item.optString("documentLanguage"),
            archivedAtEpochMs = item.optLong("archivedAtEpochMs"))
    }.getOrNull()

    /**
     * Optional parts are written only when present or non-blank, so a missing key means a null
     * add-on quote or empty text. The fixed fields are then chained onto the same object.
     */
    private fun offerVersionJson(value: QuoteOfferVersion) = JSONObject()
        .apply {
            value.addOnQuote?.let { put("addOnQuote", AddOnCodec.quoteToJson(it)) }
            if (value.scheduledDate.isNotBlank()) put("scheduledDate", value.scheduledDate)
            if (value.revisionNote.isNotBlank()) put("revisionNote", value.revisionNote)
            // Positions are written into this version object itself, not under a nested key,
            // matching how orderOf reads them from the order object.
            OrderPositions.put(this, value.positions)
        }
        .put("offerNumber", value.offerNumber).put("version", value.version)
        .put("approvalStatus", value.approvalStatus).put("approvedAtEpochMs", value.approvedAtEpochMs)
        .put("approvedBy", value.approvedBy).put("pdfRelativePath", value.pdfRelativePath)
        .put("evidence", evidenceJson(value.calculationEvidence))
}
