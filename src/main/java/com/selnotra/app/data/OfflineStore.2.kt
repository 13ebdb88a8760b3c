package com.selnotra.app.data

import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AddOnOrder
import com.selnotra.app.domain.BendAngles
import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.Handover
import com.selnotra.app.domain.LegacyDraftOrigins
import com.selnotra.app.domain.LicenseStorage
import com.selnotra.app.domain.ProcessScope
import com.selnotra.app.domain.QuoteDraft
import org.json.JSONArray
import org.json.JSONObject

class OfflineStore : LicenseStorage {

    /**
     * All three keys are written in one edit block. The version and timestamp are stored as
     * decimal strings, with the timestamp in epoch milliseconds, for example "3" and
     * "1700000000000".
     */
    fun recordAddOnPublished(
        version: Int,
        fingerprint: String,
        now: Long = System.currentTimeMillis()
    ) = edit {
        p("addon_published_version", version.toString())
        p("addon_published_at", now.toString())
        p("addon_published_fingerprint", fingerprint)
    }

    /** Gespeicherte Katalogversion; sonst der aktuelle Katalog, wenn dessen Version passt. */
    fun addOnCatalogVersion(version: Int): AddOnCatalog? = runCatching {
        // A blank stored value counts as an empty list. If the stored list cannot be parsed, the
        // lookup yields null and the current catalog is used only when its version matches.
        // Entries are appended in order, so lastOrNull returns the most recently kept catalog for
        // that version.
        val versions = JSONArray(g("addon_catalog_versions", "[]").ifBlank { "[]" })
        (0 until versions.length()).mapNotNull { index -> versions.optJSONObject(index) }
            .lastOrNull { it.optInt("version") == version }
            ?.let { AddOnCodec.catalogFromJson(it.toString()) }
    }.getOrNull()
        ?: loadAddOnCatalog().takeIf { it.version == version }

    // Jede Kombination aus Version und Fingerabdruck wird nur einmal abgelegt.
    private fun keepAddOnVersion(catalog: AddOnCatalog) {
        // An unreadable stored list counts as empty, so the next kept catalog replaces the whole
        // stored list with a single entry.
        val versions = runCatching {
            JSONArray(g("addon_catalog_versions", "[]").ifBlank { "[]" })
        }.getOrDefault(JSONArray())
        val objects = (0 until versions.length()).mapNotNull { versions.optJSONObject(it) }
        // A catalog that matches an existing version but has a different fingerprint counts as
        // new. It is appended, and from then on addOnCatalogVersion returns it for that version.
        val exact = objects.any {
            it.optInt("version") == catalog.version && it.optString("fingerprint") == catalog.fingerprint
        }
        if (!exact) {
            // put appends to versions and returns the same array, so the stored list is the old
            // entries plus the new catalog at the end.
            p("addon_catalog_versions", versions.put(AddOnCodec.catalogToJson(catalog)).toString())
        }
    }

    /**
     * A blank stored value means no customer catalog and returns null.
     */
    fun loadCustomerAddOnCatalog(): com.selnotra.app.domain.AddOnCatalog? =
        g("addon_customer_catalog").takeIf { it.isNotBlank() }
            ?.let(AddOnCodec::catalogFromJson)

    fun saveCustomerAddOnCatalog(catalog: com.selnotra.app.domain.AddOnCatalog) =
        p("addon_customer_catalog", AddOnCodec.catalogToJson(catalog).toString())

    /**
     * The whole list is written as one value, which replaces any previously stored decisions.
     */
    fun savePendingOfferDecisions(list: List<PendingOfferDecision>) =
        p("pending_offer_decisions", PendingOfferDecision.listToJson(list))

    /** Angebotsentwurf samt importierter Teildatei. */
    fun loadDraft(): QuoteDraft = BendAngles.migrateLegacyCadCoreRotation(
        draft = loadDraftRaw(),
        storedConvention = g("draft_angle_convention")
    )

    /**
     * Absent integer keys read as 0, while absent text keys read through g. The open cut count and
     * part count are parsed from text, and unparseable text also gives 0. geometryOnlyCircleLayers
     * is true only when the stored text is exactly "true".
     */
    private fun loadDraftRaw(): QuoteDraft {
        val decisionFields = DecisionFieldCodec.decode(
            g("draft_decision_fields")
        )
        val countersinkConfirmations = decodeCountersinkConfirmations(
            g("draft_countersink_confirmations")
        )
        // LegacyDraftOrigins.migrate runs first, and its result is passed to
        // dropGeometryIfFileMissing. loadDraft then applies the angle convention migration to that
        // result.
        val draft = QuoteDraft(
            fileName = g("draft_file"),
            localPath = g("draft_local_path"),
            mimeType = g("draft_mime"),
            sizeBytes = gl("draft_size", 0L),
            geometryWidthMm = g("geometry_width"),
            geometryHeightMm = g("geometry_height"),
            geometryDepthMm = g("geometry_depth"),
            geometryContourCount = gi("geometry_contours", 0),
            geometryInteriorHoleCount = gi("geometry_holes", 0),
            geometryBendLineCount = gi("geometry_bends", 0),
            // Bestätigte Schlüssel sind durch '|' getrennt gespeichert.
            confirmedSuspiciousKeys = g("geometry_confirmed_keys")
                .split('|').filter { it.isNotBlank() }.toSet(),
            geometryHypothesis = g("geometry_hypothesis"),
            geometryHypothesisConfidence = gi("geometry_hypothesis_confidence", 0),
            geometryDecisionMachine = g("geometry_decision_machine"),
            geometryDecisionToolDiameterMm = g("geometry_decision_tool"),
            geometryDecisionLaserMode = g("geometry_decision_laser"),
            geometryDecisionBasis = g("geometry_decision_basis"),
            geometryMessage = g("geometry_message"),
            geometryCutLengthMm = g("geometry_cut_length"),
            geometryAreaMm2 = g("geometry_area"),
            geometryCompanyName = g("draft_company"),
            geometryCustomerEmail = g("draft_email"),
            geometryCustomerCountry = g("draft_customer_country"),
            geometryCustomerVatId = g("draft_customer_vat"),
            geometryCustomerStreet = g("draft_customer_street"),
            geometryCustomerZipCode = g("draft_customer_zip"),
            geometryCustomerCity = g("draft_customer_city"),
            geometryCustomerNote = g("draft_customer_note"),
            geometryCustomerConfirmed = gb("draft_customer_confirmed"),
            geometryOfferPrice = g("draft_offer_price"),
            ownerUsername = g("draft_owner_user"),
            pendingRequestId = g("draft_pending_request_id"),
            reference = g("draft_reference"),
            documentLanguage = g("draft_document_language"),
            partNumber = g("draft_part_number"),
            partRevision = g("draft_revision"),
            decisionFields = decisionFields,
            material = g("draft_material"),
            thickness = g("draft_thickness"),
            quantity = g("draft_quantity"),
            bendLength = g("draft_bend_length"),
            flangeLengths = g("draft_flange"),
            flangeSidesChain = g("draft_flange_chain"),
            bendDirections = g("draft_bend_directions"),
            bendSequenceOrder = g("draft_bend_sequence_order"),
            bendSequenceSource = g("draft_bend_sequence_source"),
            suggestedBendSequenceOrder = g("draft_suggested_bend_sequence"),
            bendValueCorrections = g("draft_bend_value_corrections"),
            sheetSideA = g("draft_sheet_side_a"),
            dimensionBasis = g("draft_dimension_basis"),
            holeSpecs = g("draft_hole_specs"),
            notchSpecs = g("draft_notch_specs"),
            cutContourSpecs = g("draft_cut_contours"),
            outerContourSpec = g("draft_outer_contour"),
            engraveSpecs = g("draft_engrave_specs"),
            countersinkSpecs = g("draft_countersink_note"),
            countersinkAngleDeg = g("draft_countersink_angle"),
            countersinkOuterDiameterMm =
                g("draft_countersink_outer"),
            countersinkProductionConfirmations = countersinkConfirmations,
            chamferSpecs = g("draft_chamfer_note"),
            miterSpecs = g("draft_miter_note"),
            blindHoleSpecs = g("draft_blind_hole_note"),
            surfaceFeatureSpecs = g("draft_surface_feature_note"),
            counterboreSpecs = g("draft_counterbore_note"),
            threadSpecs = g("draft_thread_note"),
            bendRadiusMm = g("draft_radius"),
            bendAngleDeg = g("draft_bend_angle"),
            bendAnglesDeg = g("draft_bend_angles"),
            kFactor = g("draft_k_factor"),
            flatKFactor = g("draft_flat_k_factor"),
            preBendProcess = gb("draft_pre_bend"),
            postBendProcess = gb("draft_post_bend"),
            wShapeBend = gb("draft_w_band"),
            forceTonnes = g("draft_force"),
            usedMachineNumber = gi("draft_machine", 0),
            usedToolNumber = gi("draft_tool", 0),
            requestedDeliveryDate = g("draft_requested_delivery_date"),
            deliveryTier = runCatching {
                // A missing value defaults to STANDARD. An unknown stored name also falls back to
                // STANDARD, so the draft still loads.
                DeliveryTier.valueOf(g("draft_delivery", "STANDARD"))
            }.getOrDefault(DeliveryTier.STANDARD),
            handover = Handover.of(g("draft_handover", "DELIVERY")),
            processScope = ProcessScope.fromStored(g("draft_process_scope")),
            geometryTrust = g("draft_geometry_trust"),
            toolOrigin = g("draft_tool_origin"),
            geometryContourIssue = g("geometry_contour_issue"),
            geometryOpenCutCount = g("geometry_open_cut_count").toIntOrNull() ?: 0,
            geometryOpenCutLengthMm = g("geometry_open_cut_length"),
            geometryPartCount = g("geometry_file_parts").toIntOrNull() ?: 0,
            geometryExtraOutlines = g("geometry_extra_outlines"),
            geometryOpenCuts = g("geometry_open_cuts"),
            geometryIslands = g("geometry_islands"),
            geometryMarkLineLayers = g("geometry_mark_lines"),
            geometryOnlyCircleLayers = g("geometry_circles_only") == "true",
            geometryLayerDoubts = g("geometry_layer_doubts"),
            geometryEngravingWork = g("geometry_engraving_work"),
            geometryLineChoices = g("geometry_line_choices"),
            textMarkSpecs = g("geometry_text_marks"),
            contourNotes = g("geometry_contour_notes"),
            process = g("draft_process"),
            tubeSpec = g("draft_tube_spec"),
            // Fehlende oder unlesbare Zubehörauswahl ergibt eine leere Auswahl.
            addOnSelection = g("draft_addons")
                .takeIf { raw -> raw.isNotBlank() }
                ?.let { raw ->
                    runCatching { AddOnCodec.orderFromJson(JSONObject(raw)) }.getOrNull()
                }
                ?: AddOnOrder(),
            dimensionChanges = g("draft_dimension_changes")
        ).let { loaded -> dropGeometryIfFileMissing(LegacyDraftOrigins.migrate(loaded)) }
        return draft
    }

}
