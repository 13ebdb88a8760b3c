package com.selnotra.app.data

import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.Handover
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderPositions
import com.selnotra.app.domain.ToolSetup
import org.json.JSONArray
import org.json.JSONObject

// Converts tool, user and order records to and from JSON objects.
object ShopPack {

    /**
     * Returns null instead of throwing when "name" is missing, so malformed tool entries can be
     * dropped. Missing doubles read as NaN and missing ints as 0, but quantity defaults to 1 and
     * machineIds to an empty list.
     */
    private fun toolOf(item: JSONObject): ToolSetup? = runCatching {
        ToolSetup(
            name = item.getString("name"),
            punchRadiusMm = item.optDouble("punchRadiusMm"),
            dieOpeningMm = item.optDouble("dieOpeningMm"),
            maxForceTonsPerMeter = item.optDouble("maxForceTonsPerMeter"),
            availableLengthMm = item.optInt("availableLengthMm"),
            validated = item.optBoolean("validated"),
            quantity = item.optInt("quantity", 1),
            toolingSystem = item.optString("toolingSystem", "Universal"),
            equipmentOrigin = item.optString("equipmentOrigin", ""),
            machineIds = item.optJSONArray("machineIds")?.let { array ->
                (0 until array.length()).map(array::optString)
            }.orEmpty()
        )
    }.getOrNull()

    /**
     * Writes the stored hash and salt as they are, so userOf can rebuild the same record. The role
     * is stored by its enum name.
     */
    private fun userJson(user: AppUser): JSONObject = JSONObject().apply {
        put("id", user.id)
        put("username", user.username)
        put("passwordHash", user.passwordHash)
        put("salt", user.salt)
        put("role", user.role.name)
        put("displayName", user.displayName)
        put("email", user.email)
        put("street", user.street)
        put("zip", user.zip)
        put("city", user.city)
        put("countryCode", user.countryCode)
        put("vatId", user.vatId)
        put("phone", user.phone)
        put("logoPath", user.logoPath)
        put("active", user.active)
    }

    /**
     * Returns null when id, username, passwordHash or salt is missing. A missing or blank
     * countryCode becomes "DE", and a missing active flag reads as true.
     */
    private fun userOf(item: JSONObject): AppUser? = runCatching {
        AppUser(
            id = item.getString("id"),
            username = item.getString("username"),
            passwordHash = item.getString("passwordHash"),
            salt = item.getString("salt"),
            role = AppUserRole.fromStored(item.optString("role")),
            displayName = item.optString("displayName"),
            email = item.optString("email"),
            street = item.optString("street"),
            zip = item.optString("zip"),
            city = item.optString("city"),
            countryCode = item.optString("countryCode", "DE").ifBlank { "DE" },
            vatId = item.optString("vatId"),
            phone = item.optString("phone"),
            logoPath = item.optString("logoPath"),
            active = item.optBoolean("active", true)
        )
    }.getOrNull()

    /**
     * Many keys are written only when set, and org.json drops any key put with a null value. An
     * absent key therefore stands for an empty or default value.
     */
    private fun orderJson(order: LocalOrder): JSONObject = JSONObject().apply {
        put("id", order.id)
        put("company", order.company)
        put("email", order.email)
        put("reference", order.reference)
        put("fileName", order.fileName)
        put("material", order.material)
        put("localFilePath", order.localFilePath)
        put("fileMimeType", order.fileMimeType)
        put("fileSizeBytes", order.fileSizeBytes)
        put("thicknessMm", order.thicknessMm)
        put("quantity", order.quantity)
        put("requestedDeliveryDate", order.requestedDeliveryDate)
        put("deliveryTier", order.deliveryTier.name)
        put("grossCents", order.grossCents)
        // Only non-DELIVERY handovers are written, so a missing key means DELIVERY.
        if (order.handover != Handover.DELIVERY) put("handover", order.handover.name)
        put("automaticFeasibility", order.automaticFeasibility)
        put("technicallyApproved", order.technicallyApproved)
        put("technicalProtocolId", order.technicalProtocolId)
        put("approvedMachineLabel", order.approvedMachineLabel)
        put("approvedToolLabel", order.approvedToolLabel)
        put("approvedHypothesisId", order.approvedHypothesisId)
        put("approvedConfidencePercent", order.approvedConfidencePercent)
        put("approvedRequiredForceTons", order.approvedRequiredForceTons)
        put("approvedFlangeChainMm", order.approvedFlangeChainMm)
        // Blank strings are left out rather than written as empty values.
        if (order.confirmedEvidenceKeys.isNotBlank()) {
            put("confirmedEvidenceKeys", order.confirmedEvidenceKeys)
        }
        if (order.fileLineChoices.isNotBlank()) {
            put("fileLineChoices", order.fileLineChoices)
        }
        if (order.invoiceNumber.isNotBlank()) put("invoiceNumber", order.invoiceNumber)
        put("approvedFlatLengthMm", order.approvedFlatLengthMm)
        put("approvedBendDirections", order.approvedBendDirections)
        put("approvedHoleSpecifications", order.approvedHoleSpecifications)
        put("approvedNotchSpecifications", order.approvedNotchSpecifications)
        put("approvalChecks", order.approvalChecks)
        put("approvedFileSha256", order.approvedFileSha256)
        put("approvedAt", order.approvedAt)
        put("cutMinutes", order.cutMinutes)
        put("bendMinutes", order.bendMinutes)
        put("setupMinutes", order.setupMinutes)
        put("assignedLaserLabel", order.assignedLaserLabel)
        put("assignedBrakeLabel", order.assignedBrakeLabel)
        put("customerNote", order.customerNote)
        put("shopReply", order.shopReply)
        put("ownerUserId", order.ownerUserId)
        if (order.dimensionChanges.isNotBlank()) put("dimensionChanges", order.dimensionChanges)
        put("status", order.status.name)
        put("createdAt", order.createdAt)
        put("serviceDate", order.serviceDate)
        put("offerPdfRelativePath", order.offerPdfRelativePath)
        put("originalAttachmentPaths", JSONArray(order.originalAttachmentPaths))
        // Each offer version becomes its own nested object, in list order. This key is always
        // written, even for an empty list.
        put("offerVersions", JSONArray().also { versions ->
            order.offerVersions.forEach { versions.put(offerVersionJson(it)) }
        })
        if (order.addOns.isNotEmpty()) put("addOns", AddOnCodec.orderToJson(order.addOns))
        OrderFlowCodec.put(this, order.commerce)
        OrderPositions.put(this, order.positions)
        if (order.kFactorEntered.isNotBlank()) {
            put("kFactorEntered", order.kFactorEntered)
        }
        put("countersinkMinutes", order.countersinkMinutes)
        // Anfragenummer: nur geschrieben, wenn belegt
        if (order.requestNumber.isNotBlank()) put("requestNumber", order.requestNumber)
        // An empty evidence list writes no key at all, unlike offerVersions.
        if (order.quoteEvidence.isNotEmpty()) {
            put("quoteEvidence", JSONArray().also { evidence ->
                order.quoteEvidence.forEach { evidence.put(evidenceJson(it)) }
            })
        }
        if (order.documentLanguage.isNotBlank()) put("documentLanguage", order.documentLanguage)
        // Server-Zuordnung (nur geschrieben, wenn belegt)
        if (order.serverShopId.isNotBlank()) put("serverShopId", order.serverShopId)
        if (order.serverRequestId.isNotBlank()) put("serverRequestId", order.serverRequestId)
        if (order.serverFileIdsJson.isNotBlank()) {
            put("serverFileIdsJson", order.serverFileIdsJson)
        }
        // Sync-Diagnose (nur geschrieben, wenn belegt)
        if (order.syncStatus.isNotBlank()) put("syncStatus", order.syncStatus)
        if (order.syncError.isNotBlank()) put("syncError", order.syncError)
        // Archivzeitpunkt (nur geschrieben, wenn belegt)
        if (order.archivedAtEpochMs > 0) put("archivedAtEpochMs", order.archivedAtEpochMs)
    }

}
