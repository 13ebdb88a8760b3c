package com.selnotra.app.data

import com.selnotra.app.domain.CountersinkProductionConfirmation
import com.selnotra.app.domain.LicenseStorage
import com.selnotra.app.domain.QuoteDraft
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class OfflineStore : LicenseStorage {

    /** Clears the file-derived geometry of a draft whose local file no longer exists. */
    private fun dropGeometryIfFileMissing(draft: QuoteDraft): QuoteDraft {
        val path = draft.localFilePath
        // Only a non-blank path naming an existing regular file keeps the draft as is; a blank
        // path or a directory clears its geometry.
        if (path.isNotBlank() && File(path).isFile) return draft
        // Only the file and geometry fields listed here are reset. Customer, material and bend
        // inputs carry over so the user can attach a new file.
        return draft.copy(
            fileName = "",
            localFilePath = "",
            fileMimeType = "",
            fileSizeBytes = 0L,
            geometryWidthMm = "",
            geometryHeightMm = "",
            geometryDepthMm = "",
            detectedBendLines = 0,
            confirmedEvidenceKeys = emptySet(),
            geometryMessage = "",
            cutLengthMm = "",
            areaMm2 = "",
            extraOutlinePolylines = "",
            openCutPolylines = "",
            islandPolylines = "",
            markPolylines = "",
            fileLayerDoubts = "",
            fileEngravingWork = "",
            fileLineChoices = "",
            textMarks = "",
            contourNotes = "",
            cutContourPolylines = "",
            outerContourPolyline = "",
            bendLengthMm = "",
            countersinkConfirmations = emptyList(),
            geometryTrust = "",
            toolOrigin = ""
        )
    }

    /**
     * The cycle time is written as a string because org.json rejects NaN and infinite doubles;
     * toString keeps NaN as "NaN", which the decoder reads back as NaN. An empty list encodes as
     * "[]".
     */
    private fun encodeCountersinkConfirmations(items: List<CountersinkProductionConfirmation>): String = JSONArray().apply {
        items.forEach { item ->
            put(JSONObject()
                .put("featureId", item.featureId)
                .put("parentHoleId", item.parentHoleId)
                .put("geometryKey", item.geometryKey)
                .put("side", item.side)
                .put("cycleSecondsPerPart", item.cycleSecondsPerPart.toString())
                .put("timeBasis", item.timeBasis)
                .put("timeReference", item.timeReference)
                .put("operatorName", item.operatorName)
                .put("confirmedAtEpochMillis", item.confirmedAtEpochMillis))
        }
    }.toString()

    /**
     * Any parse failure, including a blank string, yields an empty list, and entries that are not
     * objects are skipped.
     */
    private fun decodeCountersinkConfirmations(raw: String): List<CountersinkProductionConfirmation> = runCatching {
        JSONArray(raw).let { array ->
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // Missing keys read as "" for strings and 0 for the epoch millis. A cycle time
                // that is absent or unparsable becomes NaN.
                CountersinkProductionConfirmation(
                    featureId = item.optString("featureId"),
                    parentHoleId = item.optString("parentHoleId"),
                    geometryKey = item.optString("geometryKey"),
                    side = item.optString("side"),
                    cycleSecondsPerPart = item.optString("cycleSecondsPerPart").toDoubleOrNull() ?: Double.NaN,
                    timeBasis = item.optString("timeBasis"),
                    timeReference = item.optString("timeReference"),
                    operatorName = item.optString("operatorName"),
                    confirmedAtEpochMillis = item.optLong("confirmedAtEpochMillis")
                )
            }
        }
    }.getOrDefault(emptyList())

    /**
     * Every field and the customer memo are written in one edit block.
     */
    fun saveDraft(draft: QuoteDraft) = edit {
        setPref("draft_file", draft.fileName)
        setPref("draft_local_path", draft.localFilePath)
        setPref("draft_mime", draft.fileMimeType)
        setPref("draft_size", draft.fileSizeBytes.toString())
        setPref("geometry_width", draft.geometryWidthMm)
        setPref("geometry_height", draft.geometryHeightMm)
        setPref("geometry_depth", draft.geometryDepthMm)
        setPref("geometry_contours", draft.closedContours.toString())
        setPref("geometry_holes", draft.holeCount.toString())
        setPref("geometry_bends", draft.detectedBendLines.toString())
        // An empty set is stored as an empty string.
        setPref("geometry_confirmed_keys", draft.confirmedEvidenceKeys.joinToString("|"))
        setPref("draft_countersink_confirmations", encodeCountersinkConfirmations(draft.countersinkConfirmations))
        setPref("geometry_hypothesis", draft.selectedHypothesisId)
        setPref("geometry_hypothesis_confidence", draft.selectedHypothesisConfidence.toString())
        setPref("geometry_decision_machine", draft.decisionMachineLabel)
        setPref("geometry_decision_tool", draft.decisionToolLabel)
        setPref("geometry_decision_laser", draft.decisionLaserLabel)
        setPref("geometry_decision_basis", draft.decisionBasis)
        setPref("geometry_message", draft.geometryMessage)
        setPref("geometry_cut_length", draft.cutLengthMm)
        setPref("geometry_area", draft.areaMm2)
        setPref("geometry_contour_issue", draft.contourIssue)
        setPref("geometry_open_cut_count", draft.openCutCount.toString())
        setPref("geometry_open_cut_length", draft.openCutLengthMm)
        setPref("geometry_file_parts", draft.filePartCount.toString())
        setPref("geometry_extra_outlines", draft.extraOutlinePolylines)
        setPref("geometry_open_cuts", draft.openCutPolylines)
        setPref("geometry_islands", draft.islandPolylines)
        setPref("geometry_mark_lines", draft.markPolylines)
        setPref("geometry_circles_only", draft.fileCirclesOnly.toString())
        setPref("geometry_layer_doubts", draft.fileLayerDoubts)
        setPref("geometry_engraving_work", draft.fileEngravingWork)
        setPref("geometry_line_choices", draft.fileLineChoices)
        setPref("geometry_text_marks", draft.textMarks)
        setPref("geometry_contour_notes", draft.contourNotes)
        setPref("draft_company", draft.customerCompany)
        setPref("draft_email", draft.customerEmail)
        setPref("draft_customer_country", draft.customerCountryCode)
        setPref("draft_customer_vat", draft.customerVatId)
        setPref("draft_customer_street", draft.customerStreet)
        setPref("draft_customer_zip", draft.customerZip)
        setPref("draft_customer_city", draft.customerCity)
        setPref("draft_customer_note", draft.customerNote)
        setPref("draft_dimension_changes", draft.dimensionChanges)
        setPref("draft_customer_confirmed", draft.customerConfirmed.toString())
        setPref("draft_offer_price", draft.offerPriceEuro)
        setPref("draft_owner_user", draft.ownerUserId)
        setPref("draft_reference", draft.reference)
        setPref("draft_document_language", draft.documentLanguage)
        setPref("draft_pending_request_id", draft.pendingRequestId)
        setPref("draft_part_number", draft.partNumber)
        setPref("draft_revision", draft.revision)
        setPref("draft_decision_fields", DecisionFieldCodec.encode(draft.decisionFields))
        setPref("draft_material", draft.material)
        setPref("draft_thickness", draft.thicknessMm)
        setPref("draft_quantity", draft.quantity)
        setPref("draft_bend_length", draft.bendLengthMm)
        setPref("draft_flange", draft.flangeLengthMm)
        setPref("draft_flange_chain", draft.flangeChainMm)
        setPref("draft_bend_directions", draft.bendDirections)
        setPref("draft_bend_sequence_order", draft.bendSequenceOrder)
        setPref("draft_bend_sequence_source", draft.bendSequenceSource)
        setPref("draft_suggested_bend_sequence", draft.suggestedBendSequence)
        setPref("draft_bend_value_corrections", draft.bendValueCorrections)
        setPref("draft_sheet_side_a", draft.sheetSideA)
        setPref("draft_dimension_basis", draft.dimensionBasis)
        setPref("draft_hole_specs", draft.holeSpecifications)
        setPref("draft_notch_specs", draft.notchSpecifications)
        setPref("draft_cut_contours", draft.cutContourPolylines)
        setPref("draft_outer_contour", draft.outerContourPolyline)
        setPref("draft_engrave_specs", draft.engraveSpecifications)
        setPref("draft_countersink_note", draft.countersinkNote)
        setPref("draft_countersink_angle", draft.countersinkAngleDeg)
        setPref("draft_countersink_outer", draft.countersinkOuterDiaMm)
        setPref("draft_chamfer_note", draft.chamferNote)
        setPref("draft_miter_note", draft.miterNote)
        setPref("draft_blind_hole_note", draft.blindHoleNote)
        setPref("draft_surface_feature_note", draft.surfaceFeatureNote)
        setPref("draft_process", draft.process)
        setPref("draft_tube_spec", draft.tubeSpec)
        // An add-on order with nothing selected is stored as an empty value.
        val addOnJson = if (draft.addOns.isEmpty() && !draft.addOns.customerParts) {
            ""
        } else {
            // An order flagged for customer parts is still encoded even when nothing else is
            // selected.
            AddOnCodec.orderToJson(draft.addOns).toString()
        }
        setPref("draft_addons", addOnJson)
        setPref("draft_counterbore_note", draft.counterboreNote)
        setPref("draft_thread_note", draft.threadNote)
        setPref("draft_radius", draft.bendRadiusMm)
        setPref("draft_bend_angle", draft.bendAngleDeg)
        setPref("draft_bend_angles", draft.bendAnglesDeg)
        // The convention is always stored as "inside", whatever the draft holds.
        setPref("draft_angle_convention", "inside")
        setPref("draft_k_factor", draft.kFactor)
        setPref("draft_flat_k_factor", draft.flatKFactor)
        setPref("draft_pre_bend", draft.preBend.toString())
        setPref("draft_post_bend", draft.postBend.toString())
        setPref("draft_w_band", draft.wBand.toString())
        setPref("draft_force", draft.estimatedForceTons)
        setPref("draft_machine", draft.machineIndex.toString())
        setPref("draft_tool", draft.toolIndex.toString())
        setPref("draft_requested_delivery_date", draft.requestedDeliveryDate)
        // Enums are stored by constant name, so renaming a constant changes what is written for
        // it.
        setPref("draft_delivery", draft.deliveryTier.name)
        setPref("draft_handover", draft.handover.name)
        setPref("draft_process_scope", draft.processScope.name)
        setPref("draft_geometry_trust", draft.geometryTrust)
        setPref("draft_tool_origin", draft.toolOrigin)
        // Each draft save also records the customer, so the customer list follows the latest
        // draft.
        rememberDraftCustomer(
            draft.customerCompany,
            draft.customerEmail,
            draft.customerCountryCode,
            draft.customerVatId
        )
    }

    private fun rememberDraftCustomer(
        company: String,
        email: String,
        countryCode: String = "",
        vatId: String = ""
    ) {
        // Lookup and comparison use trimmed values, so surrounding blanks neither hide a match nor
        // count as a changed e-mail.
        val name = company.trim()
        val address = email.trim()
        val customers = loadCustomers()
        // If several stored customers answer to the name, only the first is considered.
        val named = customers.firstOrNull { it.answersTo(name) }
        when {
            // A known customer with a newly typed e-mail only gets the e-mail updated.
            name.isNotEmpty() && named != null && address.isNotEmpty() && named.email != address -> saveCustomers(
                customers.map { if (it === named) it.copy(email = address) else it }
            )
            else -> rememberCustomer(company, email, countryCode.ifBlank { "DE" }, vatId)
        }
    }

}
