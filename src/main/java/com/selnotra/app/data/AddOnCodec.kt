/*
 * Converts the add-on domain objects to org.json trees and back. Services nest inside catalogs;
 * selections, a quote and reviews nest inside orders; lines and steps nest inside quotes. Each
 * writer puts fields under fixed keys, and the matching reader takes the same keys with defaults,
 * cuts text with the text helper and skips array entries through objects when they are not objects
 * or their mapper returns null. Top-level readers catch failures and fall back to empty defaults,
 * while nested readers return null so only that item is dropped. receivedOrder and requestPayload
 * share a separate layout with a nested part object and no drawing paths.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AddOnCatalogChange
import com.selnotra.app.domain.AddOnCatalogs
import com.selnotra.app.domain.AddOnComponentType
import com.selnotra.app.domain.AddOnKind
import com.selnotra.app.domain.AddOnLine
import com.selnotra.app.domain.AddOnLineState
import com.selnotra.app.domain.AddOnMaterialPrice
import com.selnotra.app.domain.AddOnOption
import com.selnotra.app.domain.AddOnOptionGroup
import com.selnotra.app.domain.AddOnOrder
import com.selnotra.app.domain.AddOnPart
import com.selnotra.app.domain.AddOnPriceComponent
import com.selnotra.app.domain.AddOnQuantityTier
import com.selnotra.app.domain.AddOnQuote
import com.selnotra.app.domain.AddOnReview
import com.selnotra.app.domain.AddOnReviewCheck
import com.selnotra.app.domain.AddOnReviewState
import com.selnotra.app.domain.AddOnSelection
import com.selnotra.app.domain.AddOnService
import com.selnotra.app.domain.AddOnStep
import com.selnotra.app.domain.AddOnSurcharge
import com.selnotra.app.domain.AddOnUnit
import com.selnotra.app.domain.DeliveryTier
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON encoding and decoding of add-on services, catalogs, change history,
 * orders, quotes and reviews. Text fields are length-limited on read and
 * unreadable entries are skipped or replaced by defaults.
 */
object AddOnCodec {

    /**
     * Default cap on the length of text read back. Readers pass smaller caps per field, such as 40
     * for numeric text, 10 for day counts and dates, and 64 for fingerprints and hashes.
     */
    private const val MAX_TEXT = 500

    /**
     * A missing key reads as an empty string rather than failing. Longer values are cut to max
     * characters, so an oversized stored value shortens instead of being rejected.
     */
    private fun JSONObject.text(key: String, max: Int = MAX_TEXT): String =
        optString(key, "").take(max)

    /**
     * Keeps the list order, so a round trip through texts returns the same order unless entries
     * are blank.
     */
    private fun List<String>.toJson(): JSONArray = JSONArray().apply { this@toJson.forEach { put(it) } }

    /**
     * A null array, which is what optJSONArray gives for an absent key, yields an empty list.
     * Blank entries are dropped and each kept entry is cut to MAX_TEXT, so ["a", " ", "b"] reads
     * back as [a, b].
     */
    private fun JSONArray?.texts(): List<String> =
        this?.let { a -> (0 until a.length()).mapNotNull { a.optString(it).takeIf(String::isNotBlank)?.take(MAX_TEXT) } } ?: emptyList()

    /**
     * Entries that are not JSON objects, and entries for which map returns null, are left out
     * instead of failing the whole list. Callers rely on this to drop invalid services,
     * selections, lines and reviews individually.
     */
    private fun <T> JSONArray?.objects(map: (JSONObject) -> T?): List<T> =
        this?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(map) } } ?: emptyList()

    // ── Service definition ──

    fun serviceToJson(s: AddOnService): JSONObject = JSONObject().apply {
        // Enum fields are written by name, so serviceFromJson can restore them with valueOf.
        // Renaming an enum constant makes stored values unreadable, and those services are then
        // dropped or fall back to defaults.
        put("id", s.id); put("kind", s.kind.name); put("name", s.name); put("enabled", s.enabled)
        put("description", s.description); put("unit", s.unit.name)
        // Prices, rates and minutes are kept as text. The reader cuts them to 40 characters and
        // does not parse them.
        put("unitPriceCents", s.unitPriceCents); put("hourlyRateCents", s.hourlyRateCents)
        put("minutesPerPiece", s.minutesPerPiece); put("setupCents", s.setupCents)
        put("minimumCents", s.minimumCents)
        // Each tier becomes an object with fromAmount and discountPercent, read back as
        // AddOnQuantityTier in the same order.
        put("tiers", JSONArray().apply {
            s.tiers.forEach { put(JSONObject().put("fromAmount", it.fromAmount).put("discountPercent", it.discountPercent)) }
        })
        // Surcharges are written in list order with all five fields, and the reader restores them
        // positionally into AddOnSurcharge.
        put("surcharges", JSONArray().apply {
            s.surcharges.forEach {
                put(JSONObject().put("label", it.label).put("perOrderCents", it.perOrderCents)
                    .put("perUnitCents", it.perUnitCents).put("percent", it.percent)
                    .put("perPieceCents", it.perPieceCents))
            }
        })
        // Groups and their options nest two levels deep. The reader drops any group or option
        // whose id is blank.
        put("optionGroups", JSONArray().apply {
            s.optionGroups.forEach { g ->
                put(JSONObject().put("id", g.id).put("label", g.label).put("required", g.required)
                    .put("multiple", g.multiple).put("options", JSONArray().apply {
                        // Visibility is written inverted as customerHidden. Because optBoolean
                        // defaults to false, an option stored without this key reads back as
                        // visible.
                        g.options.forEach { o ->
                            put(JSONObject().put("id", o.id).put("label", o.label).put("enabled", o.enabled)
                                .put("unitPriceCents", o.unitPriceCents).put("surchargePercent", o.surchargePercent)
                                .put("flatSurchargeCents", o.flatSurchargeCents).put("priceGroup", o.priceGroup)
                                .put("addPerUnitCents", o.addPerUnitCents).put("perPieceCents", o.perPieceCents)
                                .put("excludes", o.excludes.toJson())
                                .put("colorName", o.colorName).put("minimumCents", o.minimumCents)
                                .put("customerHidden", !o.customerVisible).put("archived", o.archived))
                        }
                    }))
            }
        })
        // Material group names are a plain string array. The reader drops blank names.
        put("materialGroups", s.materialGroups.toJson())
        put("minThicknessMm", s.minThicknessMm); put("maxThicknessMm", s.maxThicknessMm)
        put("minPieces", s.minPieces); put("maxPieces", s.maxPieces)
        put("maxLengthMm", s.maxLengthMm); put("maxWidthMm", s.maxWidthMm)
        put("maxHeightMm", s.maxHeightMm)
        // The reader cuts processingDays and waitingDays to 10 characters.
        put("processingDays", s.processingDays); put("waitingDays", s.waitingDays)
        put("requiresDrawing", s.requiresDrawing); put("requiresDetails", s.requiresDetails)
        put("acceptsCustomerParts", s.acceptsCustomerParts)
        // Read back with optInt and clamped to 1..2, so a stored 0 becomes 1 and a stored 5
        // becomes 2.
        put("pricingModel", s.pricingModel)
        // The reader skips entries without a group name and keeps at most 40.
        put("materialPrices", JSONArray().apply {
            s.materialPrices.forEach {
                put(JSONObject().put("group", it.group).put("unitPriceCents", it.unitPriceCents))
            }
        })
        // put returns the same JSONObject, so the second put chains onto it.
        put("fastDays", s.fastDays).put("fastSurchargePercent", s.fastSurchargePercent)
        put("expressDays", s.expressDays).put("expressSurchargePercent", s.expressSurchargePercent)
        // Written only when the list is non-null. The reader keeps null apart from an empty list
        // by checking whether the key exists.
        s.dependsOn?.let { put("dependsOn", it.toJson()) }
    }

    /**
     * Returns null when the id or kind cannot be used, so catalogFromJson drops that service.
     * Other unreadable fields fall back to defaults instead.
     */
    fun serviceFromJson(o: JSONObject): AddOnService? {
        // The id is cut to 80 characters first and must then consist only of lowercase letters,
        // digits and hyphens. An id such as "Drill 1" fails and the service is discarded.
        val id = o.text("id", 80).takeIf { it.matches(Regex("^[a-z0-9-]{1,80}$")) } ?: return null
        // An unknown or missing kind name makes valueOf throw; the result becomes null and the
        // service is dropped.
        val kind = runCatching { AddOnKind.valueOf(o.optString("kind")) }.getOrNull() ?: return null
        // An unreadable unit does not drop the service; it falls back to PIECE.
        val unit = runCatching { AddOnUnit.valueOf(o.optString("unit")) }.getOrDefault(AddOnUnit.PIECE)
        // Missing booleans use optBoolean defaults: enabled, requiresDrawing and requiresDetails
        // become false, while acceptsCustomerParts and a group's required flag become true. A
        // blank name falls back to the kind's label.
        return AddOnService(
            id = id,
            kind = kind,
            name = o.text("name", 120).ifBlank { kind.label },
            enabled = o.optBoolean("enabled"),
            description = o.text("description"),
            unit = unit,
            unitPriceCents = o.text("unitPriceCents", 40),
            hourlyRateCents = o.text("hourlyRateCents", 40),
            minutesPerPiece = o.text("minutesPerPiece", 40),
            setupCents = o.text("setupCents", 40),
            minimumCents = o.text("minimumCents", 40),
            tiers = o.optJSONArray("tiers").objects { t ->
                AddOnQuantityTier(t.text("fromAmount", 40), t.text("discountPercent", 40))
            },
            surcharges = o.optJSONArray("surcharges").objects { s ->
                AddOnSurcharge(s.text("label", 120), s.text("perOrderCents", 40),
                    s.text("perUnitCents", 40), s.text("percent", 40),
                    s.text("perPieceCents", 40))
            },
            optionGroups = o.optJSONArray("optionGroups").objects { g ->
                val gid = g.text("id", 80).takeIf { it.isNotBlank() } ?: return@objects null
                // The return@objects above leaves only this group's mapper, so a group without an
                // id is skipped and the other groups are kept.
                AddOnOptionGroup(
                    id = gid,
                    label = g.text("label", 120),
                    required = g.optBoolean("required", true),
                    multiple = g.optBoolean("multiple"),
                    options = g.optJSONArray("options").objects { x ->
                        val oid = x.text("id", 80).takeIf { it.isNotBlank() } ?: return@objects null
                        // Constructor arguments are positional up to customerVisible, so their
                        // order must match AddOnOption's parameter list. The excludes list keeps
                        // at most 40 ids.
                        AddOnOption(oid, x.text("label", 120), x.optBoolean("enabled"),
                            x.text("unitPriceCents", 40), x.text("surchargePercent", 40),
                            x.text("flatSurchargeCents", 40), x.text("priceGroup", 80),
                            x.text("addPerUnitCents", 40), x.text("perPieceCents", 40),
                            x.optJSONArray("excludes").texts().take(40),
                            x.text("colorName", 80),
                            x.text("minimumCents", 40),
                            customerVisible = !x.optBoolean("customerHidden"),
                            archived = x.optBoolean("archived"))
                    },
                )
            },
            materialGroups = o.optJSONArray("materialGroups").texts(),
            minThicknessMm = o.text("minThicknessMm", 40),
            maxThicknessMm = o.text("maxThicknessMm", 40),
            minPieces = o.text("minPieces", 40),
            maxPieces = o.text("maxPieces", 40),
            maxLengthMm = o.text("maxLengthMm", 40),
            maxWidthMm = o.text("maxWidthMm", 40),
            maxHeightMm = o.text("maxHeightMm", 40),
            processingDays = o.text("processingDays", 10),
            waitingDays = o.text("waitingDays", 10),
            requiresDrawing = o.optBoolean("requiresDrawing"),
            requiresDetails = o.optBoolean("requiresDetails"),
            acceptsCustomerParts = o.optBoolean("acceptsCustomerParts", true),
            pricingModel = o.optInt("pricingModel", 1).coerceIn(1, 2),
            materialPrices = o.optJSONArray("materialPrices").objects { m ->
                m.text("group", 120).takeIf { it.isNotBlank() }?.let {
                    // Entries without a group name never reach here, because takeIf turns a blank
                    // name into null and objects skips it.
                    AddOnMaterialPrice(it, m.text("unitPriceCents", 40))
                }
            }.take(40),
            fastDays = o.text("fastDays", 10),
            fastSurchargePercent = o.text("fastSurchargePercent", 40),
            expressDays = o.text("expressDays", 10),
            expressSurchargePercent = o.text("expressSurchargePercent", 40),
            dependsOn = if (o.has("dependsOn") && !o.isNull("dependsOn"))
                o.optJSONArray("dependsOn").texts()
                    .filter { it.matches(Regex("^[a-z0-9-]{1,80}$")) }
                    .distinct().take(20)
            else null,
        )
    }

    // ── Catalog ──

    fun catalogToJson(c: AddOnCatalog): JSONObject = JSONObject().apply {
        // The version, author and fingerprint are stored as given. catalogFromJson defaults them
        // to 0 or empty when they are absent.
        put("version", c.version); put("updatedAtEpochMs", c.updatedAtEpochMs)
        put("updatedBy", c.updatedBy); put("fingerprint", c.fingerprint)
        put("services", JSONArray().apply { c.services.forEach { put(serviceToJson(it)) } })
    }

    /**
     * Any parse or construction failure yields an empty AddOnCatalog. Callers get no error signal
     * and cannot tell this apart from an empty store.
     */
    fun catalogFromJson(text: String): AddOnCatalog = runCatching {
        // runCatching is inline, so this return leaves catalogFromJson directly with an empty
        // catalog.
        if (text.isBlank()) return AddOnCatalog()
        val o = JSONObject(text)
        // When a service id appears more than once, distinctBy keeps the first occurrence.
        val stored = o.optJSONArray("services").objects { serviceFromJson(it) }.distinctBy { it.id }
        // Default services not present in the stored catalog are appended.
        val missing = AddOnCatalogs.defaultServices().filter { d -> stored.none { it.id == d.id } }
        // Stored services keep their order and missing defaults follow them. For example, stored
        // [a, b] with defaults [b, c] gives [a, b, c], so the stored b wins over the default b.
        AddOnCatalog(
            version = o.optInt("version"),
            updatedAtEpochMs = o.optLong("updatedAtEpochMs"),
            updatedBy = o.text("updatedBy", 120),
            fingerprint = o.text("fingerprint", 64),
            services = stored + missing,
        )
    }.getOrElse { AddOnCatalog() }

    // ── Change history ──

    fun changesToJson(list: List<AddOnCatalogChange>): JSONArray = JSONArray().apply {
        // Entries are written in list order, and changesFromJson reads them back in the same
        // order.
        list.forEach {
            put(JSONObject().put("version", it.version).put("atEpochMs", it.atEpochMs)
                .put("by", it.by).put("fingerprint", it.fingerprint).put("summary", it.summary))
        }
    }

    /**
     * Blank text becomes an empty array. Malformed JSON makes the whole history read as empty
     * rather than partial.
     */
    fun changesFromJson(text: String): List<AddOnCatalogChange> = runCatching {
        JSONArray(text.ifBlank { "[]" }).objects {
            // The summary may hold up to 2000 characters, far more than the general MAX_TEXT.
            AddOnCatalogChange(it.optInt("version"), it.optLong("atEpochMs"),
                it.text("by", 120), it.text("fingerprint", 64), it.text("summary", 2000))
        }
    }.getOrElse { emptyList() }

    // ── Order state ──

    fun selectionToJson(s: AddOnSelection): JSONObject = JSONObject().apply {
        put("serviceId", s.serviceId)
        // Option choices are stored as a key-value object, one key per option group.
        put("options", JSONObject().apply { s.options.forEach { (k, v) -> put(k, v) } })
        put("amount", s.amount); put("note", s.note)
        put("drawingName", s.drawingName); put("drawingPath", s.drawingPath)
        // The drawing size is stored as a number and read with optLong, so a missing value reads
        // as 0.
        put("drawingSha256", s.drawingSha256); put("drawingSizeBytes", s.drawingSizeBytes)
        put("staffHours", s.staffHours)
    }

    /**
     * A selection without a serviceId returns null and is dropped by the caller's objects call.
     */
    fun selectionFromJson(o: JSONObject): AddOnSelection? {
        val id = o.text("serviceId", 80).takeIf { it.isNotBlank() } ?: return null
        // Only the first 20 keys the iterator yields are kept, and each value is cut to MAX_TEXT.
        // A missing options object becomes an empty map.
        val options = o.optJSONObject("options")?.let { obj ->
            obj.keys().asSequence().take(20).associateWith { obj.optString(it).take(MAX_TEXT) }
        } ?: emptyMap()
        return AddOnSelection(id, options, o.text("amount", 40), o.text("note", 1000),
            o.text("drawingName", 200), o.text("drawingPath", 1000),
            o.text("drawingSha256", 64), o.optLong("drawingSizeBytes"),
            o.text("staffHours", 40))
    }

    /**
     * Mirrors lineFromJson. Enum fields go out by name and nullable numbers go out as JSON null.
     */
    fun lineToJson(l: AddOnLine): JSONObject = JSONObject().apply {
        put("serviceId", l.serviceId); put("kind", l.kind.name); put("name", l.name)
        put("optionLabels", l.optionLabels.toJson()); put("unit", l.unit.name)
        // Writing JSONObject.NULL keeps the key present. On read, isNull treats both JSON null and
        // an absent key as null, so pieces stays null either way.
        put("amount", l.amount); put("pieces", l.pieces ?: JSONObject.NULL)
        put("workCents", l.workCents); put("discountCents", l.discountCents)
        put("surchargeCents", l.surchargeCents); put("setupCents", l.setupCents)
        put("minimumTopUpCents", l.minimumTopUpCents); put("netCents", l.netCents)
        put("extraWorkingDays", l.extraWorkingDays ?: JSONObject.NULL)
        put("state", l.state.name); put("messages", l.messages.toJson())
        // Components are written only when there are any. On read, a missing array becomes an
        // empty list through objects.
        if (l.components.isNotEmpty()) put("components", JSONArray().apply {
            l.components.forEach {
                put(JSONObject().put("type", it.type.name).put("label", it.label)
                    .put("cents", it.cents).put("quantity", it.quantity)
                    .put("rate", it.rate))
            }
        })
    }

    /**
     * Any unknown kind, unit or state name throws in valueOf, and runCatching turns the whole line
     * into null. quoteFromJson then drops that line.
     */
    fun lineFromJson(o: JSONObject): AddOnLine? = runCatching {
        // The money fields are read with optLong, so missing values become 0. A non-numeric pieces
        // value reads as 0 through optInt.
        AddOnLine(
            serviceId = o.text("serviceId", 80),
            kind = AddOnKind.valueOf(o.optString("kind")),
            name = o.text("name", 120),
            optionLabels = o.optJSONArray("optionLabels").texts(),
            unit = AddOnUnit.valueOf(o.optString("unit")),
            amount = o.text("amount", 40),
            pieces = if (o.isNull("pieces")) null else o.optInt("pieces"),
            workCents = o.optLong("workCents"),
            discountCents = o.optLong("discountCents"),
            surchargeCents = o.optLong("surchargeCents"),
            setupCents = o.optLong("setupCents"),
            minimumTopUpCents = o.optLong("minimumTopUpCents"),
            netCents = o.optLong("netCents"),
            extraWorkingDays = if (o.isNull("extraWorkingDays") || !o.has("extraWorkingDays")) null
                               else o.optInt("extraWorkingDays"),
            state = AddOnLineState.valueOf(o.optString("state")),
            messages = o.optJSONArray("messages").texts(),
            components = o.optJSONArray("components").objects { c ->
                runCatching {
                    // Each component is wrapped separately, so an unknown component type drops
                    // only that component and not the line. At most 60 components are kept.
                    AddOnPriceComponent(
                        type = AddOnComponentType.valueOf(c.optString("type")),
                        label = c.text("label", 120),
                        cents = c.optLong("cents"),
                        quantity = c.text("quantity", 40),
                        rate = c.text("rate", 40),
                    )
                }.getOrNull()
            }.take(60),
        )
    }.getOrNull()

    /**
     * Pairs with quoteFromJson. The catalog version and fingerprint record which catalog the quote
     * was computed against.
     */
    fun quoteToJson(q: AddOnQuote): JSONObject = JSONObject().apply {
        put("catalogVersion", q.catalogVersion); put("catalogFingerprint", q.catalogFingerprint)
        put("lines", JSONArray().apply { q.lines.forEach { put(lineToJson(it)) } })
        put("netCents", q.netCents)
        put("extraWorkingDays", q.extraWorkingDays ?: JSONObject.NULL)
        put("complete", q.complete)
        // Steps are omitted when empty, and quoteFromJson reads an absent key as an empty list.
        if (q.steps.isNotEmpty()) put("steps", JSONArray().apply {
            q.steps.forEach {
                put(JSONObject().put("id", it.id).put("startDay", it.startDay)
                    .put("finishDay", it.finishDay).put("after", it.after.toJson()))
            }
        })
        // A blank problem is not written. The reader's text helper returns an empty string for the
        // absent key, so the value round-trips.
        if (q.scheduleProblem.isNotBlank())
            put("scheduleProblem", q.scheduleProblem)
        put("partDays", q.partDays)
    }

    /**
     * A null input gives a null quote, and so does any failure while building it.
     */
    fun quoteFromJson(o: JSONObject?): AddOnQuote? = o?.let { j ->
        runCatching {
            // netCents is read back as stored and is not recomputed from the lines. It therefore
            // still holds its value if some lines were dropped during decoding.
            AddOnQuote(
                catalogVersion = j.optInt("catalogVersion"),
                catalogFingerprint = j.text("catalogFingerprint", 64),
                lines = j.optJSONArray("lines").objects { lineFromJson(it) },
                netCents = j.optLong("netCents"),
                extraWorkingDays = if (j.isNull("extraWorkingDays") || !j.has("extraWorkingDays")) null
                                   else j.optInt("extraWorkingDays"),
                complete = j.optBoolean("complete"),
                steps = j.optJSONArray("steps").objects { s ->
                    AddOnStep(s.text("id", 80), s.optInt("startDay"),
                        s.optInt("finishDay"), s.optJSONArray("after").texts().take(40))
                }.take(40),
                scheduleProblem = j.text("scheduleProblem", 300),
                partDays = j.optInt("partDays").coerceIn(0, 60),
            )
        }.getOrNull()
    }

    fun reviewToJson(r: AddOnReview): JSONObject = JSONObject().apply {
        put("serviceId", r.serviceId); put("state", r.state.name)
        // Check names are sorted, so two reviews with the same set of checks serialize identically
        // whatever the set's iteration order.
        put("checks", r.checks.map { it.name }.sorted().toJson())
        put("note", r.note); put("reviewer", r.reviewer); put("atEpochMs", r.atEpochMs)
    }

    /**
     * A missing state defaults to OPEN. An unrecognised state name throws, and the review becomes
     * null and is dropped from the order.
     */
    fun reviewFromJson(o: JSONObject): AddOnReview? = runCatching {
        // Unknown check names are skipped one by one, and repeated names collapse in the set.
        AddOnReview(o.text("serviceId", 80),
            AddOnReviewState.valueOf(o.optString("state", "OPEN")),
            o.optJSONArray("checks").texts().mapNotNull { name ->
                runCatching { AddOnReviewCheck.valueOf(name) }.getOrNull()
            }.toSet(),
            o.text("note", 1000), o.text("reviewer", 120),
            o.optLong("atEpochMs"))
    }.getOrNull()

    /**
     * Pairs with orderFromJson. The quote is written only when present, and the wish date only
     * when non-blank.
     */
    fun orderToJson(a: AddOnOrder): JSONObject = JSONObject().apply {
        put("selections", JSONArray().apply { a.selections.forEach { put(selectionToJson(it)) } })
        put("customerParts", a.customerParts)
        put("partMaterial", a.partMaterial); put("partThicknessMm", a.partThicknessMm)
        put("partPieces", a.partPieces); put("partLengthMm", a.partLengthMm)
        put("partWidthMm", a.partWidthMm); put("partHeightMm", a.partHeightMm)
        put("partDescription", a.partDescription)
        a.quote?.let { put("quote", quoteToJson(it)) }
        // The verification marker is stored as plain text. receivedOrder sets it to VERIFIED when
        // a server quote was supplied.
        put("verification", a.verification)
        put("reviews", JSONArray().apply { a.reviews.forEach { put(reviewToJson(it)) } })
        // Tier is stored by name. tierOf maps an unknown name back to STANDARD.
        put("baseDate", a.baseDate); put("date", a.date); put("tier", a.tier.name)
        if (a.wishDate.isNotBlank()) put("wishDate", a.wishDate)
    }

    /**
     * A null input or any decoding failure yields an empty AddOnOrder, so a damaged order block
     * resets rather than failing the caller.
     */
    fun orderFromJson(o: JSONObject?): AddOnOrder {
        if (o == null) return AddOnOrder()
        return runCatching {
            // Duplicate selections for the same serviceId keep only the first. A quote that fails
            // to decode leaves quote null without affecting the rest of the order.
            AddOnOrder(
                selections = o.optJSONArray("selections")
                    .objects { selectionFromJson(it) }.distinctBy { it.serviceId },
                customerParts = o.optBoolean("customerParts"),
                partMaterial = o.text("partMaterial", 120),
                partThicknessMm = o.text("partThicknessMm", 40),
                partPieces = o.text("partPieces", 40),
                partLengthMm = o.text("partLengthMm", 40),
                partWidthMm = o.text("partWidthMm", 40),
                partHeightMm = o.text("partHeightMm", 40),
                partDescription = o.text("partDescription", 1000),
                quote = quoteFromJson(o.optJSONObject("quote")),
                verification = o.text("verification", 40),
                reviews = o.optJSONArray("reviews").objects { reviewFromJson(it) },
                baseDate = o.text("baseDate", 10),
                date = o.text("date", 10),
                tier = tierOf(o.optString("tier")),
                wishDate = o.text("wishDate", 10),
            )
        }.getOrElse { AddOnOrder() }
    }

    /**
     * A missing, empty or unknown tier name throws in valueOf and becomes STANDARD.
     */
    private fun tierOf(raw: String): DeliveryTier =
        runCatching { DeliveryTier.valueOf(raw) }.getOrDefault(DeliveryTier.STANDARD)

    /**
     * Builds the received view of an add-on block. Drawing paths and staff
     * hours of the selections are cleared; the order counts as verified when
     * a server quote is present.
     */
    fun receivedOrder(addOns: JSONObject?, serverQuote: JSONObject?): AddOnOrder {
        // Reads the layout requestPayload writes, with part fields under a nested part object
        // using keys such as material and thicknessMm.
        if (addOns == null) return AddOnOrder()
        // A missing part object is replaced by an empty one, so every part field reads as an empty
        // string.
        val part = addOns.optJSONObject("part") ?: JSONObject()
        // Reviews, dates and the wish date are not read here and keep AddOnOrder's defaults.
        // Unlike orderFromJson, selections are not deduplicated by serviceId.
        return AddOnOrder(
            selections = addOns.optJSONArray("selections")
                .objects { selectionFromJson(it)?.copy(drawingPath = "", staffHours = "") },
            customerParts = addOns.optBoolean("customerParts"),
            tier = tierOf(addOns.optString("tier")),
            partMaterial = part.text("material", 120),
            partThicknessMm = part.text("thicknessMm", 40),
            partPieces = part.text("pieces", 40),
            partLengthMm = part.text("lengthMm", 40),
            partWidthMm = part.text("widthMm", 40),
            partHeightMm = part.text("heightMm", 40),
            partDescription = part.text("description", 1000),
            quote = quoteFromJson(serverQuote),
            verification = if (serverQuote != null) "VERIFIED" else "",
        )
    }

    /**
     * Request payload for an order: part data, selections without drawing
     * paths, and the totals of the client's quote.
     */
    fun requestPayload(
        a: AddOnOrder,
        part: AddOnPart,
        quote: AddOnQuote,
    ): JSONObject = JSONObject().apply {
        // The catalog version comes from the quote, not the order, so it names the catalog the
        // sent totals were computed against.
        put("catalogVersion", quote.catalogVersion)
        put("customerParts", a.customerParts)
        put("tier", a.tier.name)
        // Part dimensions come from the part argument, but the description comes from the order.
        put("part", JSONObject()
            .put("material", part.material).put("thicknessMm", part.thicknessMm)
            .put("pieces", part.pieces).put("lengthMm", part.lengthMm)
            .put("widthMm", part.widthMm).put("heightMm", part.heightMm)
            .put("description", a.partDescription))
        // Each selection carries its options, amount, note, drawing name and hash. The drawing
        // path and staff hours are not sent.
        put("selections", JSONArray().apply {
            a.selections.forEach { s ->
                put(JSONObject().put("serviceId", s.serviceId)
                    .put("options", JSONObject().apply { s.options.forEach { (k, v) -> put(k, v) } })
                    .put("amount", s.amount).put("note", s.note)
                    .put("drawingName", s.drawingName).put("drawingSha256", s.drawingSha256))
            }
        })
        // Totals as computed on the client.
        put("clientNetCents", quote.netCents)
        // A missing extra-day count is sent as explicit JSON null so the key is always present.
        put("clientExtraWorkingDays", quote.extraWorkingDays ?: JSONObject.NULL)
        // partDays is copied from the quote. The individual quote lines and steps are not sent,
        // only these totals.
        put("partDays", quote.partDays)
    }
}
