/*
 * Keeps the desktop app's local state in one properties file under the profile directory. Simple
 * settings sit under their own keys, while users, orders, machines, tools, notices, customers,
 * invoices and add-on catalogs are each stored as JSON text under a single key. Every preference
 * write goes through setPref. Outside an edit block it rewrites the file at once through persist,
 * which writes a temp file and then moves it. Inside an edit block it only marks the store dirty,
 * so the outermost block writes once. Loaders for machines, tools, pricing and customers merge
 * published seed data at most once per part when the user chose example data, and write back only
 * if seeding changed the list.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.AddOnCanonical
import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AddOnCatalogChange
import com.selnotra.app.domain.AddOnCatalogs
import com.selnotra.app.domain.AddOnOrder
import com.selnotra.app.domain.AppLanguage
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.BendAngles
import com.selnotra.app.domain.CatalogFit
import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.CountersinkProductionConfirmation
import com.selnotra.app.domain.CustomerDirectory
import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.Handover
import com.selnotra.app.domain.InvoiceCodec
import com.selnotra.app.domain.InvoiceParty
import com.selnotra.app.domain.InvoiceRecord
import com.selnotra.app.domain.KFactorRule
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.LegacyDraftOrigins
import com.selnotra.app.domain.LicenseStorage
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.LoginThrottle
import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.MaterialLibrary
import com.selnotra.app.domain.NextLayerConfig
import com.selnotra.app.domain.OrderPositions
import com.selnotra.app.domain.OrderServiceDates
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.PricingRules
import com.selnotra.app.domain.ProcessScope
import com.selnotra.app.domain.PublishedShopSeed
import com.selnotra.app.domain.QuoteCalculationEvidence
import com.selnotra.app.domain.QuoteCostBreakdown
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuoteOfferVersion
import com.selnotra.app.domain.QuoteProcessStepEvidence
import com.selnotra.app.domain.QuoteProcessStepState
import com.selnotra.app.domain.SecretHash
import com.selnotra.app.domain.ShopNotice
import com.selnotra.app.domain.ToolSetup
import com.selnotra.app.domain.UserMode
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements LicenseStorage on the same preference file, so license values share its persistence
 * and batching. Creating an instance loads the file once, and every later read comes from memory,
 * not from disk.
 */
class OfflineStore(
    baseDir: File = AppDataPaths.root(),
) : LicenseStorage {
    private val dir = baseDir
    /**
     * The single backing file. persist replaces it through a sibling .tmp file in the same
     * directory.
     */
    private val file = File(dir, "prefs.properties")
    /**
     * In-memory copy of every key. Getters read it directly, and setters change it before anything
     * reaches disk.
     */
    private val props = Properties()
    /**
     * Monitor shared by setPref, edit and persist. JVM monitors are reentrant, so setPref may
     * persist while edit already holds the lock.
     */
    private val lock = Any()
    /**
     * Nesting depth of open edit blocks. persist runs from edit only when this drops back to zero.
     */
    private var batchDepth = 0
    /**
     * Set when setPref changed a value during a batch and cleared by persist, so a batch that
     * wrote nothing leaves the file alone.
     */
    private var dirty = false

    init {
        // Creating the directory first lets both the real file and the .tmp file be written on a
        // brand-new profile.
        dir.mkdirs()
        if (file.exists()) {
            // Read through a UTF-8 reader to match persist, which stores through a UTF-8 writer.
            // The two encodings must agree, or non-Latin text would not round-trip.
            file.reader(Charsets.UTF_8).use { props.load(it) }
        }
        // A missing file marks a new profile. An existing profile with neither a stored choice nor
        // that mark gets "no", so seedPending stays false for it. Both values live only in memory
        // until the next setPref persists the file.
        if (!file.exists()) {
            props.setProperty("demo_seed_new_profile", "true")
        } else if (props.getProperty("demo_seed_choice").isNullOrBlank() && props.getProperty("demo_seed_new_profile") != "true") {
            props.setProperty("demo_seed_choice", "no")
        }
    }

    fun profileRoot(): File = dir

    /**
     * Returns the written file. The restore-backups folder is created on demand under the profile
     * directory.
     */
    fun saveRestoreBackup(
        json: String,
        password: String,
        now: Long = System.currentTimeMillis(),
    ): File {
        val folder = File(dir, "restore-backups")
        folder.mkdirs()
        // Always sealed, with the password of the backup being restored: ShopPackRestore refuses
        // unsealed files, so an unsealed copy could never be restored.
        // The name carries only the millisecond timestamp, so two backups with the same `now`
        // overwrite each other.
        val target = File(folder, "vor-wiederherstellung-$now.versiegelt.json")
        target.writeText(ShopPackSeal.seal(json, password), Charsets.UTF_8)
        return target
    }

    // Writes to a temporary file first and then moves it over the real one,
    // falling back to a non-atomic move where atomic moves are not supported.
    private fun persist() {
        // The whole write holds the lock, so two persists cannot interleave on the shared .tmp
        // file.
        synchronized(lock) {
            val tmp = File(dir, "prefs.properties.tmp")
            tmp.outputStream().use { out ->
                val writer = out.writer(Charsets.UTF_8)
                // Properties.store adds a comment header and a timestamp line. Key order in the
                // file follows the underlying hash table, not insertion order.
                props.store(writer, "SelnoTra desktop")
                writer.flush()
                // Flushes the writer and syncs the descriptor before the move, so the file that is
                // renamed already holds the complete content.
                out.fd.sync()
            }
            runCatching {
                java.nio.file.Files.move(
                    tmp.toPath(),
                    file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                )
            }.onFailure {
                java.nio.file.Files.move(
                    tmp.toPath(),
                    file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                )
            }
            // Cleared only after one of the moves succeeded. If both moves throw, dirty stays set
            // and the exception leaves persist.
            dirty = false
        }
    }

    // Groups several writes so the file is persisted only once, after the outermost block ends.
    private fun <T> edit(block: () -> T): T =
        synchronized(lock) {
            // Raised under the lock, so setPref calls made from the block see batchDepth > 0 and
            // only mark dirty.
            batchDepth += 1
            try {
                block()
            } finally {
                batchDepth -= 1
                // Nested edits end at depth 1 and leave the write to the outer block. For example,
                // saveDraft reaches saveCustomers through rememberDraftCustomer, and the draft and
                // the customer list land in one write.
                if (batchDepth == 0 && dirty) {
                    persist()
                }
            }
        }

    /**
     * For an absent key, getProperty with a default returns that default. A key stored with an
     * empty value yields "" instead, which is why several loaders add ifBlank.
     */
    private fun getPrefString(key: String, default: String = ""): String = props.getProperty(key, default) ?: default

    private fun setPref(key: String, value: String) {
        synchronized(lock) {
            props.setProperty(key, value)
            // Inside an edit block only the flag is set. Outside one, every single call rewrites
            // the whole file, so updates that touch several keys belong in edit.
            if (batchDepth > 0) {
                dirty = true
            } else {
                persist()
            }
        }
    }

    /**
     * Text that does not parse as Int falls back to default, and so does a stored empty value:
     * "12" gives 12, while "x" or "" give default.
     */
    private fun getPrefInt(key: String, default: Int): Int = getPrefString(key, default.toString()).toIntOrNull() ?: default

    private fun getPrefLong(key: String, default: Long): Long = getPrefString(key, default.toString()).toLongOrNull() ?: default

    /**
     * The match ignores case, so "TRUE" and "true" count as true. An absent key and any other text
     * give false.
     */
    private fun getPrefBoolean(key: String): Boolean = getPrefString(key, "false").equals("true", ignoreCase = true)

    // Short names the draft, order, PIN and company parts use for the same helpers.
    private fun g(key: String, default: String = ""): String = getPrefString(key, default)
    private fun getPref(key: String): String = getPrefString(key)
    private fun gi(key: String, default: Int): Int = getPrefInt(key, default)
    private fun gl(key: String, default: Long): Long = getPrefLong(key, default)
    private fun gb(key: String): Boolean = getPrefBoolean(key)
    private fun p(key: String, value: String) = setPref(key, value)

    fun loadMode(): UserMode = UserMode.fromStored(getPrefString("mode", "CUSTOMER"))

    fun saveMode(mode: UserMode) = setPref("mode", mode.name)

    fun loadDarkMode(): Boolean {
        return getPrefBoolean("dark_mode")
    }

    fun saveDarkMode(enabled: Boolean) {
        setPref("dark_mode", enabled.toString())
    }

    fun loadUsers(): List<AppUser> {
        return runCatching {
            // An absent or blank key becomes an empty array. Text that is not a JSON array makes
            // the outer runCatching return an empty list.
            val array = JSONArray(getPrefString("app_users", "[]").ifBlank { "[]" })
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // Per-user guard. An entry missing id, username, passwordHash or salt makes
                // getString throw, and only that user is dropped. Other fields take opt defaults,
                // with countryCode "DE" and active true.
                runCatching {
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
                        active = item.optBoolean("active", true),
                        serverUserId = item.optString("serverUserId"),
                        serverShopId = item.optString("serverShopId"),
                        serverCustomerId = item.optString("serverCustomerId"),
                    )
                }.getOrNull()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Replaces the whole stored user array in one write. Every field is written, blank server ids
     * included, so loadUsers reads them back as empty strings.
     */
    fun saveUsers(users: List<AppUser>) {
        val array = JSONArray()
        users.forEach { user ->
            array.put(
                JSONObject().apply {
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
                    put("serverUserId", user.serverUserId)
                    put("serverShopId", user.serverShopId)
                    put("serverCustomerId", user.serverCustomerId)
                },
            )
        }
        setPref("app_users", array.toString())
    }

    /**
     * An absent key uses the system language's enum name as the stored text, so a first run
     * follows the system language until saveLanguage stores a choice.
     */
    fun loadLanguage(): AppLanguage =
        AppLanguage.fromStored(getPrefString("language", AppLanguage.fromSystem().name))

    fun saveLanguage(language: AppLanguage) {
        setPref("language", language.name)
    }

    /**
     * The list is kept as JSON text under one key and decoded by PendingOfferDecision. An absent
     * key passes "[]".
     */
    fun loadPendingOfferDecisions(): List<PendingOfferDecision> =
        PendingOfferDecision.listFromJson(getPrefString("pending_offer_decisions", "[]"))

    fun loadAddOnCatalog(): AddOnCatalog =
        AddOnCodec.catalogFromJson(getPrefString("addon_catalog"))

    fun loadAddOnChanges(): List<AddOnCatalogChange> =
        AddOnCodec.changesFromJson(getPrefString("addon_catalog_changes", "[]"))

    fun saveAddOnCatalog(
        next: AddOnCatalog,
        by: String,
        now: Long = System.currentTimeMillis(),
    ): AddOnCatalog {
        // The stored catalog is the comparison base. A change is detected through the fingerprint
        // of next.services only, so differences outside the services do not count as a change.
        val before = loadAddOnCatalog()
        val fingerprint = AddOnCanonical.fingerprint(next.services)
        // Nothing is written when both the service fingerprint and the version are unchanged. The
        // stored catalog is returned as is, and no change entry is added.
        if (fingerprint == before.fingerprint && next.version == before.version) {
            return before
        }
        // The version always moves past both inputs: stored 4 with next 4 gives 5, and stored 4
        // with next 7 gives 8. The remaining arguments are passed to copy by position, after the
        // version.
        val stored = next.copy(
            maxOf(before.version, next.version) + 1,
            now,
            by,
            fingerprint,
        )
        // One history entry per stored version. Its summary compares the old catalog with the new
        // one before anything is written.
        val change = AddOnCatalogChange(
            stored.version,
            now,
            by,
            fingerprint,
            AddOnCatalogs.changeSummary(before, stored),
        )
        // Catalog, change history and version archive are set in one batch, so all three reach the
        // file in the same write.
        edit {
            setPref("addon_catalog", AddOnCodec.catalogToJson(stored).toString())
            // loadAddOnChanges reads the in-memory value, so the new entry is appended to the
            // history as it stood before this batch.
            setPref("addon_catalog_changes", AddOnCodec.changesToJson(loadAddOnChanges() + change).toString())
            keepAddOnVersion(stored)
        }
        return stored
    }

    /**
     * Stores the given catalog as is, without raising the version or adding a change entry. It is
     * archived only if its version and fingerprint pair is new.
     */
    fun confirmAddOnCatalog(catalog: AddOnCatalog) {
        edit {
            setPref("addon_catalog", AddOnCodec.catalogToJson(catalog).toString())
            keepAddOnVersion(catalog)
        }
    }

    /**
     * A version of zero or below, an absent key included, means nothing has been published.
     */
    fun addOnPublished(): OfflineStore.AddOnPublished? {
        val version = getPrefInt("addon_published_version", 0)
        if (version <= 0) {
            return null
        }
        return OfflineStore.AddOnPublished(
            version,
            getPrefLong("addon_published_at", 0L),
            getPrefString("addon_published_fingerprint"),
        )
    }

    fun recordAddOnPublished(
        version: Int,
        fingerprint: String,
        now: Long = System.currentTimeMillis()
    ) = edit {
        // All three keys go into one batch, so the file never holds a published version without
        // its time and fingerprint.
        p("addon_published_version", version.toString())
        p("addon_published_at", now.toString())
        p("addon_published_fingerprint", fingerprint)
    }

    /** Gespeicherte Katalogversion; sonst der aktuelle Katalog, wenn dessen Version passt. */
    fun addOnCatalogVersion(version: Int): AddOnCatalog? = runCatching {
        // The archive can hold several entries with the same version but different fingerprints,
        // and lastOrNull takes the one appended last. Unparseable archive text, or no match, falls
        // through to the current catalog, which is returned only when its version equals the
        // request.
        val versions = JSONArray(g("addon_catalog_versions", "[]").ifBlank { "[]" })
        (0 until versions.length()).mapNotNull { index -> versions.optJSONObject(index) }
            .lastOrNull { it.optInt("version") == version }
            ?.let { AddOnCodec.catalogFromJson(it.toString()) }
    }.getOrNull()
        ?: loadAddOnCatalog().takeIf { it.version == version }

    // Jede Kombination aus Version und Fingerabdruck wird nur einmal abgelegt.
    private fun keepAddOnVersion(catalog: AddOnCatalog) {
        // Unparseable archive text starts a fresh array, so the next archived catalog replaces the
        // unreadable value.
        val versions = runCatching {
            JSONArray(g("addon_catalog_versions", "[]").ifBlank { "[]" })
        }.getOrDefault(JSONArray())
        val objects = (0 until versions.length()).mapNotNull { versions.optJSONObject(it) }
        // Example: with (3, f1) archived, storing (3, f2) appends a new entry, while storing (3,
        // f1) again writes nothing.
        val exact = objects.any {
            it.optInt("version") == catalog.version && it.optString("fingerprint") == catalog.fingerprint
        }
        if (!exact) {
            p("addon_catalog_versions", versions.put(AddOnCodec.catalogToJson(catalog)).toString())
        }
    }

    /**
     * A blank value, an absent key included, means no customer catalog has been saved. Otherwise
     * AddOnCodec decodes the JSON.
     */
    fun loadCustomerAddOnCatalog(): com.selnotra.app.domain.AddOnCatalog? =
        g("addon_customer_catalog").takeIf { it.isNotBlank() }
            ?.let(AddOnCodec::catalogFromJson)

    fun saveCustomerAddOnCatalog(catalog: com.selnotra.app.domain.AddOnCatalog) =
        p("addon_customer_catalog", AddOnCodec.catalogToJson(catalog).toString())

    fun savePendingOfferDecisions(list: List<PendingOfferDecision>) =
        p("pending_offer_decisions", PendingOfferDecision.listToJson(list))

    /** Angebotsentwurf samt importierter Teildatei. */
    fun loadDraft(): QuoteDraft = BendAngles.migrateLegacyCadCoreRotation(
        draft = loadDraftRaw(),
        storedConvention = g("draft_angle_convention")
    )

    /**
     * Absent integer keys read as 0, while absent text keys read through g. The open cut count and
     * part count are parsed from text, and unparseable text also gives 0. fileCirclesOnly
     * is true only when the stored text is exactly "true".
     */
    private fun loadDraftRaw(): QuoteDraft {
        // Decision fields and countersink confirmations are decoded from their own JSON keys
        // first. decodeCountersinkConfirmations returns an empty list for blank or unreadable
        // text.
        val decisionFields = DecisionFieldCodec.decode(
            g("draft_decision_fields")
        )
        val countersinkConfirmations = decodeCountersinkConfirmations(
            g("draft_countersink_confirmations")
        )
        // The built draft passes through LegacyDraftOrigins.migrate first and
        // dropGeometryIfFileMissing second, so the file check sees already migrated values.
        val draft = QuoteDraft(
            fileName = g("draft_file"),
            localFilePath = g("draft_local_path"),
            fileMimeType = g("draft_mime"),
            fileSizeBytes = gl("draft_size", 0L),
            geometryWidthMm = g("geometry_width"),
            geometryHeightMm = g("geometry_height"),
            geometryDepthMm = g("geometry_depth"),
            closedContours = gi("geometry_contours", 0),
            holeCount = gi("geometry_holes", 0),
            detectedBendLines = gi("geometry_bends", 0),
            // Bestätigte Schlüssel sind durch '|' getrennt gespeichert.
            confirmedEvidenceKeys = g("geometry_confirmed_keys")
                .split('|').filter { it.isNotBlank() }.toSet(),
            selectedHypothesisId = g("geometry_hypothesis"),
            selectedHypothesisConfidence = gi("geometry_hypothesis_confidence", 0),
            decisionMachineLabel = g("geometry_decision_machine"),
            decisionToolLabel = g("geometry_decision_tool"),
            decisionLaserLabel = g("geometry_decision_laser"),
            decisionBasis = g("geometry_decision_basis"),
            geometryMessage = g("geometry_message"),
            cutLengthMm = g("geometry_cut_length"),
            areaMm2 = g("geometry_area"),
            customerCompany = g("draft_company"),
            customerEmail = g("draft_email"),
            customerCountryCode = g("draft_customer_country"),
            customerVatId = g("draft_customer_vat"),
            customerStreet = g("draft_customer_street"),
            customerZip = g("draft_customer_zip"),
            customerCity = g("draft_customer_city"),
            customerNote = g("draft_customer_note"),
            customerConfirmed = gb("draft_customer_confirmed"),
            offerPriceEuro = g("draft_offer_price"),
            ownerUserId = g("draft_owner_user"),
            pendingRequestId = g("draft_pending_request_id"),
            reference = g("draft_reference"),
            documentLanguage = g("draft_document_language"),
            partNumber = g("draft_part_number"),
            revision = g("draft_revision"),
            decisionFields = decisionFields,
            material = g("draft_material"),
            thicknessMm = g("draft_thickness"),
            quantity = g("draft_quantity"),
            bendLengthMm = g("draft_bend_length"),
            flangeLengthMm = g("draft_flange"),
            flangeChainMm = g("draft_flange_chain"),
            bendDirections = g("draft_bend_directions"),
            bendSequenceOrder = g("draft_bend_sequence_order"),
            bendSequenceSource = g("draft_bend_sequence_source"),
            suggestedBendSequence = g("draft_suggested_bend_sequence"),
            bendValueCorrections = g("draft_bend_value_corrections"),
            sheetSideA = g("draft_sheet_side_a"),
            dimensionBasis = g("draft_dimension_basis"),
            holeSpecifications = g("draft_hole_specs"),
            notchSpecifications = g("draft_notch_specs"),
            cutContourPolylines = g("draft_cut_contours"),
            outerContourPolyline = g("draft_outer_contour"),
            engraveSpecifications = g("draft_engrave_specs"),
            countersinkNote = g("draft_countersink_note"),
            countersinkAngleDeg = g("draft_countersink_angle"),
            countersinkOuterDiaMm =
                g("draft_countersink_outer"),
            countersinkConfirmations = countersinkConfirmations,
            chamferNote = g("draft_chamfer_note"),
            miterNote = g("draft_miter_note"),
            blindHoleNote = g("draft_blind_hole_note"),
            surfaceFeatureNote = g("draft_surface_feature_note"),
            counterboreNote = g("draft_counterbore_note"),
            threadNote = g("draft_thread_note"),
            bendRadiusMm = g("draft_radius"),
            bendAngleDeg = g("draft_bend_angle"),
            bendAnglesDeg = g("draft_bend_angles"),
            kFactor = g("draft_k_factor"),
            flatKFactor = g("draft_flat_k_factor"),
            preBend = gb("draft_pre_bend"),
            postBend = gb("draft_post_bend"),
            wBand = gb("draft_w_band"),
            estimatedForceTons = g("draft_force"),
            machineIndex = gi("draft_machine", 0),
            toolIndex = gi("draft_tool", 0),
            requestedDeliveryDate = g("draft_requested_delivery_date"),
            deliveryTier = runCatching {
                // An unknown or absent enum name makes valueOf throw and falls back to STANDARD.
                // Handover and process scope go through their own lookups instead.
                DeliveryTier.valueOf(g("draft_delivery", "STANDARD"))
            }.getOrDefault(DeliveryTier.STANDARD),
            handover = Handover.of(g("draft_handover", "DELIVERY")),
            processScope = ProcessScope.fromStored(g("draft_process_scope")),
            geometryTrust = g("draft_geometry_trust"),
            toolOrigin = g("draft_tool_origin"),
            contourIssue = g("geometry_contour_issue"),
            openCutCount = g("geometry_open_cut_count").toIntOrNull() ?: 0,
            openCutLengthMm = g("geometry_open_cut_length"),
            filePartCount = g("geometry_file_parts").toIntOrNull() ?: 0,
            extraOutlinePolylines = g("geometry_extra_outlines"),
            openCutPolylines = g("geometry_open_cuts"),
            islandPolylines = g("geometry_islands"),
            markPolylines = g("geometry_mark_lines"),
            fileCirclesOnly = g("geometry_circles_only") == "true",
            fileLayerDoubts = g("geometry_layer_doubts"),
            fileEngravingWork = g("geometry_engraving_work"),
            fileLineChoices = g("geometry_line_choices"),
            textMarks = g("geometry_text_marks"),
            contourNotes = g("geometry_contour_notes"),
            process = g("draft_process"),
            tubeSpec = g("draft_tube_spec"),
            // Fehlende oder unlesbare Zubehörauswahl ergibt eine leere Auswahl.
            addOns = g("draft_addons")
                .takeIf { raw -> raw.isNotBlank() }
                ?.let { raw ->
                    runCatching { AddOnCodec.orderFromJson(JSONObject(raw)) }.getOrNull()
                }
                ?: AddOnOrder(),
            dimensionChanges = g("draft_dimension_changes")
        ).let { loaded -> dropGeometryIfFileMissing(LegacyDraftOrigins.migrate(loaded)) }
        return draft
    }

    /** Clears the file-derived geometry of a draft whose local file no longer exists. */
    private fun dropGeometryIfFileMissing(draft: QuoteDraft): QuoteDraft {
        // Only the local path is checked. A file that still exists keeps all loaded geometry, even
        // if its content has changed.
        val path = draft.localFilePath
        // A blank path counts as missing, so a draft without a local file always comes back with
        // these fields cleared.
        if (path.isNotBlank() && File(path).isFile) return draft
        // Not everything is cleared. Counts such as holeCount, closedContours, openCutCount and
        // filePartCount, the hypothesis and decision labels, and contourIssue are absent from this
        // copy and keep their loaded values.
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
     * Each confirmation becomes one JSON object. cycleSecondsPerPart is written as text, and the
     * reader turns text that does not parse into NaN.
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
     * Blank or non-array text gives an empty list, and non-object entries are skipped. Missing
     * fields become empty strings, and a missing timestamp becomes 0 through optLong.
     */
    private fun decodeCountersinkConfirmations(raw: String): List<CountersinkProductionConfirmation> = runCatching {
        JSONArray(raw).let { array ->
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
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
     * Every key, and the remembered customer, goes into one batch, so a single persist writes the
     * complete draft.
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
        // An empty set is written as an empty string, which the loader splits and filters back
        // into an empty set.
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
        // Counts are written with toString and read back with toIntOrNull, so any Int survives the
        // round trip.
        setPref("geometry_open_cut_count", draft.openCutCount.toString())
        setPref("geometry_open_cut_length", draft.openCutLengthMm)
        setPref("geometry_file_parts", draft.filePartCount.toString())
        setPref("geometry_extra_outlines", draft.extraOutlinePolylines)
        setPref("geometry_open_cuts", draft.openCutPolylines)
        setPref("geometry_islands", draft.islandPolylines)
        setPref("geometry_mark_lines", draft.markPolylines)
        // Written as "true" or "false". The loader compares with "true" exactly, so this value
        // reads back unchanged.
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
        val addOnJson = if (draft.addOns.isEmpty && !draft.addOns.customerParts) {
            ""
        } else {
            AddOnCodec.orderToJson(draft.addOns).toString()
        }
        setPref("draft_addons", addOnJson)
        setPref("draft_counterbore_note", draft.counterboreNote)
        setPref("draft_thread_note", draft.threadNote)
        setPref("draft_radius", draft.bendRadiusMm)
        setPref("draft_bend_angle", draft.bendAngleDeg)
        setPref("draft_bend_angles", draft.bendAnglesDeg)
        // The convention is always stored as "inside", and loadDraft hands it to
        // BendAngles.migrateLegacyCadCoreRotation. A draft saved here therefore differs from one
        // that lacks the key, which reads back blank.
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
        // Enums are stored by name. The loader maps unknown names back to its defaults.
        setPref("draft_delivery", draft.deliveryTier.name)
        setPref("draft_handover", draft.handover.name)
        setPref("draft_process_scope", draft.processScope.name)
        setPref("draft_geometry_trust", draft.geometryTrust)
        setPref("draft_tool_origin", draft.toolOrigin)
        // Each draft save also feeds the customer book, inside the same batch as the draft keys.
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
        val name = company.trim()
        val address = email.trim()
        val customers = loadCustomers()
        // answersTo decides the match for the trimmed company name. Example: customer X is known
        // with e-mail A, and a draft for X carries e-mail B. Only the e-mail becomes B, and
        // country and VAT id stay. The same e-mail, a blank e-mail, an empty name or an unknown
        // name goes to rememberCustomer, which merges through CustomerDirectory.
        val named = customers.firstOrNull { it.answersTo(name) }
        when {
            // A known customer with a newly typed e-mail only gets the e-mail updated.
            name.isNotEmpty() && named != null && address.isNotEmpty() && named.email != address -> saveCustomers(
                customers.map { if (it === named) it.copy(email = address) else it }
            )
            else -> rememberCustomer(company, email, countryCode, vatId)
        }
    }

    // Reads the saved local orders back from their JSON form; unreadable entries are skipped.
    fun loadOrders(): List<LocalOrder> = runCatching {
        // Blank stored text counts as an empty list. JSON that is not an array makes the outer
        // runCatching return an empty list.
        val raw = getPrefString("orders", "[]").ifBlank { "[]" }
        val array = JSONArray(raw)
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // Per-order guard. Only id and company are required through getString. An order
            // missing either of them, or with a value that makes a decoder throw, is dropped while
            // the other orders still load.
            runCatching {
                // Missing fields take the opt defaults: "" for strings, 0 for longs, ints and
                // doubles such as cutMinutes, false for booleans. Unknown deliveryTier or status names fall back to STANDARD or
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
                    approvedRequiredForceTons = item.optDouble("approvedRequiredForceTons", 0.0),
                    approvedFlangeChainMm = item.optString("approvedFlangeChainMm"),
                    confirmedEvidenceKeys = item.optString("confirmedEvidenceKeys"),
                    fileLineChoices = item.optString("fileLineChoices"),
                    invoiceNumber = item.optString("invoiceNumber"),
                    approvedFlatLengthMm = item.optDouble("approvedFlatLengthMm", 0.0),
                    approvedBendDirections = item.optString("approvedBendDirections"),
                    approvedHoleSpecifications = item.optString("approvedHoleSpecifications"),
                    approvedNotchSpecifications = item.optString("approvedNotchSpecifications"),
                    approvalChecks = item.optString("approvalChecks"),
                    approvedFileSha256 = item.optString("approvedFileSha256"),
                    approvedAt = item.optLong("approvedAt"),
                    cutMinutes = item.optDouble("cutMinutes", 0.0),
                    bendMinutes = item.optDouble("bendMinutes", 0.0),
                    setupMinutes = item.optDouble("setupMinutes", 0.0),
                    countersinkMinutes = item.optDouble("countersinkMinutes", 0.0),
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
                    serverStatus = item.optString("serverStatus"),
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

  /**
   * Persists the orders. Offer versions already stored for an order are kept: versions missing
   * from the incoming order are appended to the stored ones, never dropped.
   */
  fun saveOrders(next: List<LocalOrder>): List<LocalOrder> {
    // Keyed by id. If an id appears twice in storage, the later entry wins.
    val previous = loadOrders().associateBy { it.id }
    val protected =
      next.map { order ->
        val old = previous[order.id] ?: return@map order
        // Offer versions are matched on offer number and version together. Example: stored
        // (A,1),(A,2) and incoming (A,2),(A,3) give (A,1),(A,2),(A,3). Here (A,2) is the stored
        // object, and the incoming one is ignored.
        val knownOffers = old.offerVersions.associateBy { it.offerNumber to it.version }
        val missingOffers =
          order.offerVersions.filterNot { (it.offerNumber to it.version) in knownOffers }
        order.copy(offerVersions = old.offerVersions + missingOffers)
      }
    // Shipping dates are stamped against the stored previous state, not only the passed list.
    val orders = OrderServiceDates.stampShipped(previous.values.toList(), protected)
    // Customers named by the orders are merged into the customer book before the orders are
    // written. Neither call runs inside edit, so these are two separate file writes.
    rememberCustomers(CustomerDirectory.fromOrders(orders))
    val array = JSONArray()
    orders.forEach { order ->
      array.put(
        JSONObject().apply {
          put("id", order.id)
          put("company", order.company)
          put("email", order.email)
          put("reference", order.reference)
          put("fileName", order.fileName)
          put("localFilePath", order.localFilePath)
          put("fileMimeType", order.fileMimeType)
          put("fileSizeBytes", order.fileSizeBytes)
          put("material", order.material)
          put("thicknessMm", order.thicknessMm)
          put("quantity", order.quantity)
          put("requestedDeliveryDate", order.requestedDeliveryDate)
          put("deliveryTier", order.deliveryTier.name)
          put("grossCents", order.grossCents)
          // DELIVERY is left out of the payload. loadOrders reads an absent handover as
          // "DELIVERY".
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
          put("confirmedEvidenceKeys", order.confirmedEvidenceKeys)
          put("fileLineChoices", order.fileLineChoices)
          put("invoiceNumber", order.invoiceNumber)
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
          put("countersinkMinutes", order.countersinkMinutes)
          put("assignedLaserLabel", order.assignedLaserLabel)
          put("assignedBrakeLabel", order.assignedBrakeLabel)
          put("customerNote", order.customerNote)
          // This key and the other conditional keys below are written only when set. Absent keys
          // read back as empty text or 0 through the loader's opt calls.
          if (order.dimensionChanges.isNotBlank()) put("dimensionChanges", order.dimensionChanges)
          put("shopReply", order.shopReply)
          put("ownerUserId", order.ownerUserId)
          put("status", order.status.name)
          put("createdAt", order.createdAt)
          put("serviceDate", order.serviceDate)
          put("offerPdfRelativePath", order.offerPdfRelativePath)
          put("serverShopId", order.serverShopId)
          put("serverRequestId", order.serverRequestId)
          put("serverFileIdsJson", order.serverFileIdsJson)
          put("syncStatus", order.syncStatus)
          put("syncError", order.syncError)
          put("serverStatus", order.serverStatus)
          // Written as a JSON array. Blank entries are dropped again on load.
          put("originalAttachmentPaths", JSONArray(order.originalAttachmentPaths))
          put("requestNumber", order.requestNumber)
          // Evidence nests as an array. The loader turns it back into text for
          // decodeQuoteEvidence.
          put("quoteEvidence", encodeQuoteEvidence(order.quoteEvidence))
          put(
            "offerVersions",
            JSONArray().apply { order.offerVersions.forEach { put(it.toJson()) } },
          )
          if (!order.addOns.isEmpty) put("addOns", AddOnCodec.orderToJson(order.addOns))
          // Commerce and positions add their own keys to this object. OrderFlowCodec.fromJson and
          // OrderPositions.read read them back.
          OrderFlowCodec.put(this, order.commerce)
          OrderPositions.put(this, order.positions)
          if (order.kFactorEntered.isNotBlank()) put("kFactorEntered", order.kFactorEntered)
          if (order.documentLanguage.isNotBlank()) put("documentLanguage", order.documentLanguage)
          if (order.archivedAtEpochMs > 0L) put("archivedAtEpochMs", order.archivedAtEpochMs)
        }
      )
    }
    // The full array replaces the stored list, so an order absent from next is removed from
    // storage.
    p("orders", array.toString())
    // Returns the protected and stamped list. It can differ from next by kept offer versions and
    // by service dates.
    return orders
  }

  /**
   * Writes received original files into a fresh folder below "imports". If any file is rejected
   * or incompletely written, the whole folder is removed again.
   */
  fun storeReceivedOriginals(files: List<Pair<String, ByteArray>>): List<File> {
    // An empty list fails here, before any folder is created.
    require(files.isNotEmpty()) { "Keine Originaldateien zum Speichern." }
    val root = File(dir, "imports").apply { mkdirs() }
    // The timestamp plus a random UUID gives each call its own folder, so files from separate
    // calls are kept apart.
    val target =
      File(root, "server-${System.currentTimeMillis()}-${UUID.randomUUID()}").apply { mkdirs() }
    return try {
      // The name rules keep every file directly inside target: no path separators, no "." or "..",
      // and at most 255 characters. Two entries with the same name write the same file, and the
      // later bytes win.
      files.map { (name, bytes) ->
        require(
          name.isNotBlank() && name.length <= 255 && '/' !in name && '\\' !in name &&
            name != "." && name != ".."
        ) {
          "Ungültiger Originaldateiname."
        }
        // The extension is compared in lowercase, so "Part.STEP" gives "step". A name without a
        // dot gives an empty extension and is rejected.
        val extension = name.substringAfterLast('.', "").lowercase()
        // A PDF must also start with the five "%PDF-" header bytes, so a file named .pdf with
        // other content is rejected. STEP, STP and DXF are accepted on the extension alone.
        val validDrawing =
          extension == "pdf" &&
            bytes.size >= 5 &&
            String(bytes, 0, 5, Charsets.US_ASCII) == "%PDF-"
        require(extension in setOf("step", "stp", "dxf") || validDrawing) {
          "Nur STEP/STP/DXF und PDF-Zeichnungen werden übernommen."
        }
        File(target, name).apply {
          writeBytes(bytes)
          // Compares the length on disk with the byte count, so a short write aborts the whole
          // call.
          require(length().toLong() == bytes.size.toLong()) { "Originaldatei unvollständig gespeichert." }
        }
      }
    } catch (error: Throwable) {
      // Catching Throwable means any failure, validation or I/O, removes the files already written
      // by this call before the error is rethrown.
      target.deleteRecursively()
      throw error
    }
  }

  // Returns the stored device tag, creating and storing a new one when none exists yet.
  fun invoiceDeviceTag(): String =
    g("invoice_device_tag").ifBlank {
      // A new tag is generated only while the stored value is blank. After it is stored, every
      // call returns the same tag.
      DigitalInvoiceExporter.newDeviceTag().also { p("invoice_device_tag", it) }
    }

  // Long.MIN_VALUE when no stamp has been stored yet.
  fun loadInvoiceStamp(): Long = gl("invoice_last_stamp", Long.MIN_VALUE)

  fun saveInvoiceStamp(value: Long) {
    p("invoice_last_stamp", value.toString())
  }

  /**
   * Encoding and decoding are left to InvoiceCodec. An absent key passes "[]".
   */
  fun loadInvoices(): List<InvoiceRecord> = InvoiceCodec.decode(g("invoices", "[]"))

  /**
   * Returns its argument unchanged, after one write of the whole list.
   */
  fun saveInvoices(next: List<InvoiceRecord>): List<InvoiceRecord> {
    p("invoices", InvoiceCodec.encode(next))
    return next
  }

  fun loadInvoiceRecipients(): Map<String, InvoiceParty> =
    InvoiceCodec.decodeRecipients(g("invoice_recipients", "{}"))

  fun saveInvoiceRecipients(next: Map<String, InvoiceParty>): Map<String, InvoiceParty> {
    p("invoice_recipients", InvoiceCodec.encodeRecipients(next))
    return next
  }

    // Reads and writes shop notices and machine profiles as JSON text and merges seeded machines
    // into the stored list.
    fun loadMachines(): List<MachineProfile> {
        // Either the whole list parses or none of it does. One entry missing maker, model,
        // forceTons or workingLengthMm, or one non-object entry, makes a get call throw, and the
        // loaded list is then empty.
        val stored = getPrefString("machines")
        val loaded: List<MachineProfile> = if (stored.isBlank()) emptyList() else runCatching {
            val array = JSONArray(stored)
            buildList(array.length()) {
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    // Optional numbers default to 0.0, optional texts to empty, quantity to 1 and
                    // active to true. Per-group thickness keeps only values above zero, so {"A":
                    // 2.0, "B": 0.0} reads as {A=2.0}.
                    add(
                        MachineProfile(
                            maker = o.getString("maker"),
                            model = o.getString("model"),
                            forceTons = o.getInt("forceTons"),
                            workingLengthMm = o.getInt("workingLengthMm"),
                            quantity = o.optInt("quantity", 1),
                            toolingSystem = o.optString("toolingSystem", "Universal"),
                            kind = runCatching {
                                // An unknown or absent kind name falls back to PRESS_BRAKE.
                                MachineKind.valueOf(o.optString("kind", MachineKind.PRESS_BRAKE.name))
                            }.getOrDefault(MachineKind.PRESS_BRAKE),
                            internalName = o.optString("internalName", ""),
                            location = o.optString("location", ""),
                            laserPowerKw = o.optDouble("laserPowerKw", 0.0),
                            maxThicknessMm = o.optDouble("maxThicknessMm", 0.0),
                            daylightMm = o.optDouble("daylightMm", 0.0),
                            throatDepthMm = o.optDouble("throatDepthMm", 0.0),
                            equipmentOrigin = o.optString("equipmentOrigin", ""),
                            backgaugeTravelMm = o.optDouble("backgaugeTravelMm", 0.0),
                            backgaugeFingerMm = o.optDouble("backgaugeFingerMm", 0.0),
                            sideFrameGapMm = o.optDouble("sideFrameGapMm", 0.0),
                            maxProfileMm = o.optDouble("maxProfileMm", 0.0),
                            machineId = o.optString("machineId", ""),
                            active = o.optBoolean("active", true),
                            hourlyRateCents = o.optString("hourlyRateCents", ""),
                            setupTimeMin = o.optString("setupTimeMin", ""),
                            cutSpeedMmMin = o.optString("cutSpeedMmMin", ""),
                            secondsPerBend = o.optString("secondsPerBend", ""),
                            maxThicknessByGroupMm = o.optJSONObject("maxThicknessByGroupMm")
                                ?.let { g -> g.keys().asSequence().associateWith { k -> g.optDouble(k, 0.0) }.filterValues { it > 0.0 } }
                                ?: emptyMap(),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
        // A list recognised by CatalogFit.isCatalogDump counts as no machines. Unless seeding then
        // changes the result, the stored text itself is left untouched.
        val sanitized = if (CatalogFit.isCatalogDump(loaded)) emptyList() else loaded
        // The done flag is stored right after seeding, so this part is not seeded again even when
        // the seeded list equals what was stored.
        val resolved = if (seedPending("machines")) {
            PublishedShopSeed.withMachines(sanitized).also { seedDone("machines") }
        } else sanitized
        // Writes back only when the seeded list differs from the sanitized one by list equality.
        if (resolved != sanitized) saveMachines(resolved)
        return resolved
    }

    fun saveMachines(machines: List<MachineProfile>) {
        val array = JSONArray()
        machines.forEach { profile ->
            array.put(
                JSONObject().apply {
                    put("maker", profile.maker)
                    put("model", profile.model)
                    put("forceTons", profile.forceTons)
                    put("workingLengthMm", profile.workingLengthMm)
                    put("quantity", profile.quantity)
                    put("toolingSystem", profile.toolingSystem)
                    put("kind", profile.kind.name)
                    put("internalName", profile.internalName)
                    put("location", profile.location)
                    put("laserPowerKw", profile.laserPowerKw)
                    put("maxThicknessMm", profile.maxThicknessMm)
                    put("daylightMm", profile.daylightMm)
                    // Written only when present. loadMachines reads an absent key as an empty map.
                    if (profile.maxThicknessByGroupMm.isNotEmpty()) {
                        put("maxThicknessByGroupMm", JSONObject(profile.maxThicknessByGroupMm))
                    }
                    put("throatDepthMm", profile.throatDepthMm)
                    put("equipmentOrigin", profile.equipmentOrigin)
                    put("backgaugeTravelMm", profile.backgaugeTravelMm)
                    put("backgaugeFingerMm", profile.backgaugeFingerMm)
                    put("sideFrameGapMm", profile.sideFrameGapMm)
                    put("maxProfileMm", profile.maxProfileMm)
                    // The id is written from stableId(), not from the raw machineId field.
                    put("machineId", profile.stableId())
                    put("active", profile.active)
                    put("hourlyRateCents", profile.hourlyRateCents)
                    put("setupTimeMin", profile.setupTimeMin)
                    put("cutSpeedMmMin", profile.cutSpeedMmMin)
                    put("secondsPerBend", profile.secondsPerBend)
                },
            )
        }
        setPref("machines", array.toString())
    }

    fun loadNotices(): List<ShopNotice> =
        runCatching {
            // Non-object entries are skipped with continue. An entry without id fails getString,
            // and the inner runCatching drops only that entry.
            val o = JSONArray(getPrefString("shop_notices", "[]").ifBlank { "[]" })
            buildList {
                for (i in 0 until o.length()) {
                    val it = o.optJSONObject(i) ?: continue
                    runCatching {
                        add(
                            ShopNotice(
                                id = it.getString("id"),
                                orderId = it.optString("orderId"),
                                ownerUserId = it.optString("ownerUserId"),
                                title = it.optString("title"),
                                detail = it.optString("detail"),
                                createdAt = it.optLong("createdAt"),
                            ),
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())

    fun saveNotices(notices: List<ShopNotice>) {
        val a = JSONArray()
        notices.forEach {
            a.put(
                JSONObject().apply {
                    put("id", it.id)
                    put("orderId", it.orderId)
                    put("ownerUserId", it.ownerUserId)
                    put("title", it.title)
                    put("detail", it.detail)
                    put("createdAt", it.createdAt)
                },
            )
        }
        setPref("shop_notices", a.toString())
    }

    fun loadTools(): List<ToolSetup> {
        // A stored list that cannot be parsed is treated as empty.
        val loaded = getPrefString("tools").takeIf(String::isNotBlank)?.let { stored -> runCatching { JSONArray(stored).let { array ->
            (0 until array.length()).map { item -> val obj = array.getJSONObject(item)
                // Every entry needs name, punchRadiusMm, dieOpeningMm, maxForceTonsPerMeter and
                // availableLengthMm, or the whole list reads as empty. validated defaults to
                // false, quantity to 1, toolingSystem to "Universal" and machine ids to none.
                ToolSetup(
                    obj.getString("name"),
                    obj.getDouble("punchRadiusMm"),
                    obj.getDouble("dieOpeningMm"),
                    obj.getDouble("maxForceTonsPerMeter"),
                    obj.getInt("availableLengthMm"),
                    obj.optBoolean("validated", false),
                    obj.optInt("quantity", 1),
                    obj.optString("toolingSystem", "Universal"),
                    obj.optString("equipmentOrigin", ""),
                    (obj.optJSONArray("machineIds")?.let { arr -> (0 until arr.length()).map { i -> arr.optString(i) } } ?: emptyList()))
            }
        } }.getOrDefault(emptyList()) } ?: emptyList()
        // Seed the published shop tooling list once.
        val seeded = if (seedPending("tools")) PublishedShopSeed.withTools(loaded).also { seedDone("tools") } else loaded
        // Persist if seeding changed the list.
        if (seeded != loaded) saveTools(seeded)
        return seeded
    }
    fun saveTools(tools: List<ToolSetup>) {
        val array = JSONArray(); tools.forEach { tool -> array.put(JSONObject().apply {
            put("name", tool.name); put("punchRadiusMm", tool.punchRadiusMm); put("dieOpeningMm", tool.dieOpeningMm)
            put("maxForceTonsPerMeter", tool.maxForceTonsPerMeter); put("availableLengthMm", tool.availableLengthMm)
            put("validated", tool.validated)
            put("quantity", tool.quantity); put("toolingSystem", tool.toolingSystem); put("equipmentOrigin", tool.equipmentOrigin)
            // Machine ids are stored as a JSON array of strings and read back with optString per
            // index.
            put("machineIds", org.json.JSONArray(tool.machineIds))
        }) }
        setPref("tools", array.toString())
    }
    // PricingRules is persisted as individual preference strings.

    fun loadPricing(): PricingRules {
        // Defaults work two ways. Keys wrapped in ifBlank also replace a stored empty value, so
        // rate_vat stored as "" reads as "19". rate_laser stored as "" stays "". Every value stays
        // text here, including the default "1,5" for bendSetupPerBendMin. An unparseable approval
        // time reads as 0.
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
        // Writes back only after seeding changed the rules.
        if (seeded != stored) savePricing(seeded)
        // Every load also pushes the own-material table and the k-factor rule into MaterialLibrary
        // and KFactorRule, so each loadPricing call reconfigures those shared objects with the
        // stored values.
        MaterialLibrary.useOwn(seeded.ownMaterialsJson)
        KFactorRule.applyShopRule(seeded.kFactorRule)
        return seeded
    }
    fun savePricing(rules: PricingRules) {
        // The shared objects are updated before the keys are written. They hold the new rules even
        // if persisting then fails.
        MaterialLibrary.useOwn(rules.ownMaterialsJson)
        KFactorRule.applyShopRule(rules.kFactorRule)
        // All pricing keys go into one batch and one file write.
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
            // Written as a Long. The loader reads absent or unparseable text as 0.
            setPref("pricing_approval_at", rules.shopParametersConfirmedAt.toString())
            setPref("pricing_approval_basis", rules.shopParametersConfirmationBasis)
        }
    }

    fun loadCustomers(): List<KnownCustomer> {
        // Entries with a blank company are dropped, and every text field is trimmed. A blank
        // country becomes "DE", and JSON that does not parse yields an empty list.
        val stored = runCatching {
            val raw = getPref("known_customers")
            if (raw.isBlank()) emptyList()
            else JSONArray(raw).let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    val company = o.optString("company").trim()
                    if (company.isEmpty()) null else KnownCustomer(
                        company = company,
                        email = o.optString("email").trim(),
                        countryCode = o.optString("countryCode", "DE").ifBlank { "DE" },
                        vatId = o.optString("vatId").trim(),
                        contactPerson = o.optString("contactPerson").trim(),
                        phone = o.optString("phone").trim(),
                        street = o.optString("street").trim(),
                        zip = o.optString("zip").trim(),
                        city = o.optString("city").trim(),
                        edited = o.optBoolean("edited", false),
                        formerNames = o.optJSONArray("formerNames")?.let { names ->
                            (0 until names.length()).mapNotNull { n -> names.optString(n).takeIf { it.isNotBlank() } }
                        } ?: emptyList(),
                        serverCustomerId = o.optString("serverCustomerId").trim()
                    )
                }
            }
        }.getOrDefault(emptyList())
        // Seed-Kunden einmalig in das Buch einpflegen (siehe seedDone).
        val merged = if (seedPending("customers")) {
            val withSeed = PublishedShopSeed.withCustomers(stored)
            seedDone("customers")
            withSeed
        } else stored
        if (merged != stored) saveCustomers(merged)
        return merged
    }

    fun saveCustomers(customers: List<KnownCustomer>) {
        val arr = JSONArray()
        customers.forEach { c ->
            arr.put(JSONObject().apply {
                put("company", c.company)
                put("email", c.email)
                // A blank country is stored as "DE", matching the loader. formerNames and
                // serverCustomerId are written only when set.
                put("countryCode", c.countryCode.ifBlank { "DE" })
                put("vatId", c.vatId)
                put("contactPerson", c.contactPerson)
                put("phone", c.phone)
                put("street", c.street)
                put("zip", c.zip)
                put("city", c.city)
                put("edited", c.edited)
                if (c.formerNames.isNotEmpty()) {
                    put("formerNames", JSONArray(c.formerNames))
                }
                if (c.serverCustomerId.isNotBlank()) {
                    put("serverCustomerId", c.serverCustomerId)
                }
            })
        }
        setPref("known_customers", arr.toString())
    }

    /**
     * Replaces the stored record known as [previousName] with the cleaned [updated] data
     * and returns the reloaded customer list.
     */
    fun updateCustomer(previousName: String, updated: KnownCustomer): List<KnownCustomer> {
        val newName = updated.company.trim()
        require(newName.isNotEmpty()) { "Firmenname / Kundenname fehlt." }
        val existing = loadCustomers()
        // The check skips records answering to previousName. Keeping a name, or changing only its
        // case, passes, while taking another customer's name fails.
        require(
            existing.none { it.answersTo(previousName).not() && it.company.trim().equals(newName, ignoreCase = true) }
        ) { "Ein anderer Kunde trägt bereits diesen Namen." }
        // A rename keeps the old name around.
        val previous = existing.firstOrNull { it.answersTo(previousName) }
        // Example: renaming "Old", which has former names [Older], to "New" gives [Older, Old].
        // Renaming it back to "Old" gives [Older, New], because former names equal to the new name
        // are filtered out. Duplicates are removed ignoring case.
        val formerNames = ((previous?.formerNames ?: emptyList()) +
            listOfNotNull(previousName.trim().takeIf { it.isNotEmpty() && !it.equals(newName, ignoreCase = true) })
        ).filter { it.equals(newName, ignoreCase = true).not() }.distinctBy { it.lowercase() }
        val cleaned = updated.copy(
            company = newName,
            email = updated.email.trim(),
            countryCode = updated.countryCode.ifBlank { "DE" },
            vatId = updated.vatId.trim(),
            contactPerson = updated.contactPerson.trim(),
            phone = updated.phone.trim(),
            street = updated.street.trim(),
            zip = updated.zip.trim(),
            city = updated.city.trim(),
            edited = true,
            formerNames = formerNames
        )
        // Removes the old record and any record already named like the new one, ignoring case,
        // then appends the cleaned record. The stored list is sorted by company, ignoring case.
        val replaced = existing
            .filterNot { it.answersTo(previousName) || it.company.trim().equals(newName, ignoreCase = true) }
            .plus(cleaned)
        saveCustomers(replaced.sortedBy { it.company.lowercase() })
        // Reloads instead of returning replaced, so the result has passed through loadCustomers'
        // trimming and filtering.
        return loadCustomers()
    }

    /** Singular convenience for [rememberCustomers]. */
    fun rememberCustomer(company: String, email: String = "", countryCode: String = "DE", vatId: String = "") =
        rememberCustomers(listOf(KnownCustomer(company, email, countryCode, vatId)))

    /**
     * Records the server customer id on the locally stored record. An absent record is
     * appended so the link is not lost.
     */
    fun linkCustomerAccount(record: KnownCustomer, serverCustomerId: String) {
        // Every record answering to the company gets the id. A missing record is appended as
        // passed, without the trimming that updateCustomer applies.
        val existing = loadCustomers()
        val updated = if (existing.any { it.answersTo(record.company) }) {
            existing.map {
                if (it.answersTo(record.company)) it.copy(serverCustomerId = serverCustomerId) else it
            }
        } else {
            existing + record.copy(serverCustomerId = serverCustomerId)
        }
        saveCustomers(updated)
    }

    /** Merges [incoming] into the saved customer list and stores the result. */
    fun rememberCustomers(incoming: List<KnownCustomer>) {
        // Reads, merges and writes in one call. CustomerDirectory.merge decides how matching
        // entries combine.
        saveCustomers(CustomerDirectory.merge(loadCustomers(), incoming))
    }

    /** Customer list for the customer picker -- saved customers, user
     *  accounts, past orders and the in-progress draft (if it names a
     *  company). */
    fun directory(orders: List<LocalOrder>, draft: QuoteDraft? = null, users: List<AppUser> = emptyList()): List<KnownCustomer> {
        // A draft adds a customer only when it names a company. Nothing is written here; the
        // merged list is only returned.
        val draftCust = if (draft == null || draft.customerCompany.isBlank()) null else
            KnownCustomer(draft.customerCompany, draft.customerEmail,
                draft.customerCountryCode, draft.customerVatId)
        return CustomerDirectory.merge(
            loadCustomers(), CustomerDirectory.fromUsers(users),
            CustomerDirectory.fromOrders(orders), listOfNotNull(draftCust))
    }

    // -- Owner-PIN --
    //
    // Stored as a PBKDF2 hash with a random salt.

    /** True when an owner-PIN hash and salt are stored. */
    fun hasOwnerPin(): Boolean =
        g("owner_pin_hash").isNotBlank() &&
                g("owner_pin_salt").isNotBlank()

    /** Stores a new owner-PIN with a fresh random salt. */
    fun setOwnerPin(pin: String) = edit {
        // 24 random bytes from SecureRandom, stored as Base64. Salt and hash go into one batch, so
        // the file never pairs a new salt with an old hash.
        val salt = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val saltB64 = Base64.getEncoder().encodeToString(salt)
        p("owner_pin_salt", saltB64)
        p("owner_pin_hash", SecretHash.pbkdf2(pin, salt))
    }

    // -- Server requests hidden by the user --
    // Stored as one '|'-separated list of ids.

    fun hiddenServerRequests(): Set<String> =
        g("hidden_server_requests").split('|').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    fun hideServerRequest(serverRequestId: String) {
        if (serverRequestId.isBlank()) return
        // The id is trimmed and added to a set, so a repeated id is stored once. A blank id is
        // ignored by the guard above.
        p("hidden_server_requests", (hiddenServerRequests() + serverRequestId.trim()).joinToString("|"))
    }

    // -- Demo seeding --
    // "yes" when the user chose to start with example data, "no" otherwise.

    fun demoSeedChoice(): String = g("demo_seed_choice")

    fun setDemoSeedChoice(withExamples: Boolean) {
        p("demo_seed_choice", if (withExamples) "yes" else "no")
    }

    /** True when examples were chosen and [part] has not been seeded yet. */
    private fun seedPending(part: String): Boolean =
        g("demo_seed_choice") == "yes" && !gb("demo_seed_done_$part")

    /**
     * Sets a per-part flag such as demo_seed_done_tools. While that flag stays set, the part is
     * not seeded again, even if the choice changes.
     */
    private fun seedDone(part: String) {
        p("demo_seed_done_$part", "true")
    }

    // -- Owner-PIN throttle --
    // Failed owner-PIN attempts are locked out along the LoginThrottle curve.
    fun ownerPinLockedUntil(): Long =
        gl("owner_pin_locked_until", 0L)

    /** Records an owner-PIN failure, applying the LoginThrottle lock. */
    fun recordOwnerPinFailure(nowMs: Long = System.currentTimeMillis()) {
        // The count is read before the batch and rises by one per failure, so two earlier failures
        // make this the third.
        val failures = gi("owner_pin_failures", 0) + 1
        val lockSec = LoginThrottle.lockSeconds(failures)
        edit {
            p("owner_pin_failures", failures.toString())
            // Example: nowMs 1000000 with a 30-second lock stores 1030000. When LoginThrottle
            // returns 0, the earlier lock time is left as it was.
            if (lockSec > 0) p("owner_pin_locked_until", (nowMs + lockSec * 1000L).toString())
        }
    }

    /** A successful owner-PIN entry -- throttle reset. */
    fun resetOwnerPinFailures() = edit {
        // Both keys are reset in one batch.
        p("owner_pin_failures", "0")
        p("owner_pin_locked_until", "0")
    }

    /** True when [pin] matches the stored hash. */
    fun verifyOwnerPin(pin: String): Boolean {
        // A salt that is not valid Base64 makes verification return false instead of throwing.
        val salt = runCatching { Base64.getDecoder().decode(g("owner_pin_salt")) }.getOrNull()
            ?: return false
        val storedHash = g("owner_pin_hash")
        if (storedHash.isBlank()) return false
        // After a successful check on an older hash scheme, setOwnerPin stores both a fresh salt
        // and a new hash for the same PIN.
        val ok = SecretHash.verify(pin, salt, storedHash)
        // Lazy upgrade -- a hash in an older scheme is rewritten after a
        // successful verify.
        if (ok && !SecretHash.isCurrent(storedHash)) setOwnerPin(pin)
        return ok
    }

    /** The stored company profile; the country falls back to "DE". */
    fun loadCompany(): CompanyProfile = CompanyProfile(
        name = g("company_name"),
        street = g("company_street"),
        zip = g("company_zip"),
        city = g("company_city"),
        countryCode = g("company_country", "DE").ifBlank { "DE" },
        vatId = g("company_vat"),
        email = g("company_email"),
        phone = g("company_phone"),
        iban = g("company_iban"),
        logoPath = g("company_logo"),
        ossRegistered = gb("company_oss"),
        holidayRegion = g("company_holiday_region"),
        closedDays = g("company_closed_days"),
    )

    /** Saves the company profile. */
    fun saveCompany(company: CompanyProfile) = edit {
        // All company fields go into one batch. A blank country is stored as "DE".
        p("company_name", company.name)
        p("company_street", company.street)
        p("company_zip", company.zip)
        p("company_city", company.city)
        p("company_country", company.countryCode.ifBlank { "DE" })
        p("company_vat", company.vatId)
        p("company_email", company.email)
        p("company_phone", company.phone)
        p("company_iban", company.iban)
        p("company_logo", company.logoPath)
        p("company_oss", company.ossRegistered.toString())
        p("company_holiday_region", company.holidayRegion)
        p("company_closed_days", company.closedDays)
    }

    // -- Customer profile --
    //
    // Distinct from `loadCompany()`. Kept under a `cust_` prefix so
    // it can't collide with the company slot.

    /** The stored customer profile; the country falls back to "DE",
     *  the remaining fields keep their defaults. */
    fun loadCustomerProfile(): CompanyProfile = CompanyProfile(
        name = g("cust_name"),
        street = g("cust_street"),
        zip = g("cust_zip"),
        city = g("cust_city"),
        countryCode = g("cust_country", "DE").ifBlank { "DE" },
        vatId = g("cust_vat"),
        email = g("cust_email"),
        phone = g("cust_phone"),
        iban = g("cust_iban"),
        logoPath = g("cust_logo"),
    )

    /** Saves the customer profile. */
    fun saveCustomerProfile(company: CompanyProfile) = edit {
        // Profile fields and the remembered customer share one batch. A blank country is stored as
        // "DE".
        p("cust_name", company.name)
        p("cust_street", company.street)
        p("cust_zip", company.zip)
        p("cust_city", company.city)
        p("cust_country", company.countryCode.ifBlank { "DE" })
        p("cust_vat", company.vatId)
        p("cust_email", company.email)
        p("cust_phone", company.phone)
        p("cust_iban", company.iban)
        p("cust_logo", company.logoPath)
        // A profile with a name is also remembered as a known customer.
        if (company.name.isNotBlank()) rememberCustomer(company.name, company.email, company.countryCode, company.vatId)
    }

    /** The user the saved customer profile belongs to. */
    fun loadCustomerProfileOwner(): String = g("cust_owner")

    /** Marks that the saved customer profile is for this user. */
    fun saveCustomerProfileOwner(userId: String) = edit { p("cust_owner", userId) }

    // -- Next-layer URLs --

    /** The stored server, camera and payment URLs. */
    fun loadNextLayer(): NextLayerConfig = NextLayerConfig(
        serverUrl = g("next_server_url"),
        camUrl = g("next_cam_url"),
        paymentUrl = g("next_payment_url"),
    )

    /** Stores the server, camera and payment URLs. */
    fun saveNextLayer(config: NextLayerConfig) = edit {
        // All three URLs are written in one batch.
        p("next_server_url", config.serverUrl)
        p("next_cam_url", config.camUrl)
        p("next_payment_url", config.paymentUrl)
    }

    // -- License values --
    // Stored under a `lease_` prefix.

    override fun loadLicenseValue(name: String): String = g("lease_$name")
    override fun saveLicenseValue(name: String, value: String) {
        p("lease_$name", value)
    }

    /**
     * The same directory that profileRoot() returns.
     */
    val folder: File
        get() = dir

    /** Version, publish time and fingerprint of a published add-on. */
    data class AddOnPublished(val version: Int, val atEpochMs: Long, val fingerprint: String)
}

/**
 * A null value is written as JSON null, so the key stays present. optionalDouble reads it back as
 * null.
 */
private fun JSONObject.putOptionalNumber(key: String, value: Number?) {
    put(key, value ?: JSONObject.NULL)
}

/**
 * Absent keys, JSON null and non-finite values all give null. Text that is not a number makes
 * optDouble return NaN, which also gives null. Example: {"x": 2.5} gives 2.5, and {"x": null}
 * gives null.
 */
private fun JSONObject.optionalDouble(key: String): Double? =
    if (!has(key) || isNull(key)) null else optDouble(key).takeIf { it.isFinite() }

/**
 * Every numeric field is written, null ones as JSON null. The three rate sources are plain strings
 * and read back as "" when absent.
 */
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
 * Doubles go through optionalDouble. bendCountPerPiece and deliveredNetCents use isNull, which in
 * org.json is also true for an absent key, so both read as null when missing. engraveElements and
 * engraveTextChars are truncated to Int, so 3.7 gives 3.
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

/**
 * costBreakdown nests as its own object. missingInputs and processSteps become arrays, and each
 * step stores its state by enum name.
 */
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
                put("state", step.state.name)
                putOptionalNumber("costCents", step.costCents)
                put("note", step.note)
            })
        }
    })
}

/**
 * Absent keys default to schemaVersion 1, priceSource "CALCULATED", processScope "UNKNOWN", an
 * empty QuoteCostBreakdown and empty lists. Other numbers read as 0, or as null through
 * optionalDouble and isNull.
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
                        // An unknown or missing state name falls back to UNCLEAR.
                        QuoteProcessStepState.valueOf(step.optString("state"))
                    }.getOrDefault(QuoteProcessStepState.UNCLEAR),
                    costCents = if (step.has("costCents") && !step.isNull("costCents")) {
                        // costCents that is absent or JSON null stays null. A non-numeric value
                        // gives NaN from optDouble.
                        step.optDouble("costCents")
                    } else null,
                    note = step.optString("note")
                )
            }
        }
    }.orEmpty()
)

/**
 * The evidence is written as a one-element array. toOfferVersion decodes it with
 * decodeQuoteEvidence and takes the first entry.
 */
private fun QuoteOfferVersion.toJson(): JSONObject = JSONObject().apply {
    put("offerNumber", offerNumber)
    put("version", version)
    put("approvalStatus", approvalStatus)
    put("approvedAtEpochMs", approvedAtEpochMs)
    put("approvedBy", approvedBy)
    put("pdfRelativePath", pdfRelativePath)
    put("calculationEvidence", JSONArray().put(calculationEvidence.toJson()))
    addOnQuote?.let { put("addOnQuote", AddOnCodec.quoteToJson(it)) }
    // Blank values are left out of the payload.
    if (scheduledDate.isNotBlank()) put("scheduledDate", scheduledDate)
    if (revisionNote.isNotBlank()) put("revisionNote", revisionNote)
    // Positions add their own keys to this object, and OrderPositions.read reads them back.
    OrderPositions.put(this, positions)
}

/**
 * Returns null when the evidence array is missing, empty or unreadable, because first() then
 * throws. loadOrders drops such versions. revisionNote is cut to 1000 characters on read.
 */
private fun JSONObject.toOfferVersion(): QuoteOfferVersion? = runCatching {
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
 * Inverse of decodeQuoteEvidence. Each element is written by QuoteCalculationEvidence.toJson.
 */
fun encodeQuoteEvidence(values: List<QuoteCalculationEvidence>): JSONArray = JSONArray().apply {
    values.forEach { put(it.toJson()) }
}

/**
 * Unreadable entries are skipped; input that is not a JSON array yields an empty list.
 */
fun decodeQuoteEvidence(json: String): List<QuoteCalculationEvidence> = runCatching {
    // Each entry has its own runCatching, so one broken evidence object drops only itself.
    // Non-object entries give null and are dropped as well.
    val array = JSONArray(json)
    (0 until array.length()).mapNotNull { index ->
        runCatching { array.optJSONObject(index)?.toQuoteCalculationEvidence() }.getOrNull()
    }
}.getOrDefault(emptyList())
