package com.selnotra.app.data

import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.Handover
import com.selnotra.app.domain.LicenseStorage
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderPositions
import com.selnotra.app.domain.OrderStatus
import org.json.JSONArray

class OfflineStore : LicenseStorage {

    // Reads the saved local orders back from their JSON form; unreadable entries are skipped.
    fun loadOrders(): List<LocalOrder> = runCatching {
        // A blank stored value is read as an empty array, since JSONArray rejects an empty string.
        val raw = getPrefString("orders", "[]").ifBlank { "[]" }
        // If the stored text is not a JSON array, the outer runCatching returns an empty list, so
        // loading never throws.
        val array = JSONArray(raw)
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // Each entry gets its own runCatching, so one that fails alone is dropped while the
            // rest still load. It fails when "id" or "company" is missing, since getString throws,
            // or when a nested decoder throws.
            runCatching {
                // Missing fields take the opt defaults: "" for strings, 0 for longs and ints,
                // false for booleans, and NaN rather than 0 for the optDouble fields such as
                // cutMinutes. Unknown deliveryTier or status names fall back to STANDARD or
                // REQUESTED, and blank attachment paths are left out.
                LocalOrder(
                    id = item.getString("id"),
                    company = item.getString("company"),
                    email = item.optString("email"),
                    reference = item.optString("reference"),
                    fileName = item.optString("fileName"),
                    localFilePath = item.optString("localFilePath"),
                    fileMimeType = item.optString("fileMimeType"),
                    fileSizeBytes = item.optLong("fileSizeBytes"),
                    material = item.optString("material"),
                    thicknessMm = item.optString("thicknessMm"),
                    quantity = item.optString("quantity"),
                    requestedDeliveryDate = item.optString("requestedDeliveryDate"),
                    deliveryTier = runCatching { DeliveryTier.valueOf(item.optString("deliveryTier", DeliveryTier.STANDARD.name)) }.getOrDefault(DeliveryTier.STANDARD),
                    handover = Handover.of(item.optString("handover", "DELIVERY")),
                    grossCents = item.optLong("grossCents"),
                    automaticFeasibility = item.optBoolean("automaticFeasibility"),
                    technicallyApproved = item.optBoolean("technicallyApproved"),
                    technicalProtocolId = item.optString("technicalProtocolId"),
                    approvedMachineLabel = item.optString("approvedMachineLabel"),
                    approvedToolLabel = item.optString("approvedToolLabel"),
                    approvedHypothesisId = item.optString("approvedHypothesisId"),
                    approvedConfidencePercent = item.optInt("approvedConfidencePercent"),
                    approvedRequiredForceTons = item.optDouble("approvedRequiredForceTons"),
                    approvedFlangeChainMm = item.optString("approvedFlangeChainMm"),
                    confirmedEvidenceKeys = item.optString("confirmedEvidenceKeys"),
                    fileLineChoices = item.optString("fileLineChoices"),
                    invoiceNumber = item.optString("invoiceNumber"),
                    approvedFlatLengthMm = item.optDouble("approvedFlatLengthMm"),
                    approvedBendDirections = item.optString("approvedBendDirections"),
                    approvedHoleSpecifications = item.optString("approvedHoleSpecifications"),
                    approvedNotchSpecifications = item.optString("approvedNotchSpecifications"),
                    approvalChecks = item.optString("approvalChecks"),
                    approvedFileSha256 = item.optString("approvedFileSha256"),
                    approvedAt = item.optLong("approvedAt"),
                    cutMinutes = item.optDouble("cutMinutes"),
                    bendMinutes = item.optDouble("bendMinutes"),
                    setupMinutes = item.optDouble("setupMinutes"),
                    countersinkMinutes = item.optDouble("countersinkMinutes"),
                    assignedLaserLabel = item.optString("assignedLaserLabel"),
                    assignedBrakeLabel = item.optString("assignedBrakeLabel"),
                    customerNote = item.optString("customerNote"),
                    dimensionChanges = item.optString("dimensionChanges"),
                    shopReply = item.optString("shopReply"),
                    ownerUserId = item.optString("ownerUserId"),
                    status = runCatching { OrderStatus.valueOf(item.optString("status", OrderStatus.REQUESTED.name)) }.getOrDefault(OrderStatus.REQUESTED),
                    createdAt = item.optLong("createdAt"),
                    serviceDate = item.optString("serviceDate"),
                    offerPdfRelativePath = item.optString("offerPdfRelativePath"),
                    serverShopId = item.optString("serverShopId"),
                    serverRequestId = item.optString("serverRequestId"),
                    serverFileIdsJson = item.optString("serverFileIdsJson", "{}"),
                    syncStatus = item.optString("syncStatus", "LOCAL_ONLY"),
                    syncError = item.optString("syncError"),
                    originalAttachmentPaths = item.optJSONArray("originalAttachmentPaths")?.let { paths ->
                        (0 until paths.length()).mapNotNull { pos -> paths.optString(pos).takeIf(String::isNotBlank) }
                    }.orEmpty(),
                    requestNumber = item.optString("requestNumber"),
                    quoteEvidence = decodeQuoteEvidence(item.optJSONArray("quoteEvidence")?.toString().orEmpty()),
                    offerVersions = item.optJSONArray("offerVersions")?.let { all ->
                        (0 until all.length()).mapNotNull { pos -> all.optJSONObject(pos)?.toOfferVersion() }
                    }.orEmpty(),
                    addOns = AddOnCodec.orderFromJson(item.optJSONObject("addOns")),
                    commerce = OrderFlowCodec.fromJson(item.optJSONObject("commerce")),
                    positions = OrderPositions.read(item),
                    kFactorEntered = item.optString("kFactorEntered"),
                    documentLanguage = item.optString("documentLanguage"),
                    archivedAtEpochMs = item.optLong("archivedAtEpochMs"),
                )
            }.getOrNull()
        }
    }.getOrDefault(emptyList())
}
