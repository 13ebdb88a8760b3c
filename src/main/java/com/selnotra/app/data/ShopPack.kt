/*
 * Turns a shop's whole local state into one JSON backup text and back, and merges incoming orders
 * and invoices into the local lists. snapshotOf collects every part from an OfflineStore plus the
 * logo file as Base64, encode writes that snapshot under a fixed kind marker with one private
 * writer per record type, and export seals the text with a password before writing it to a file.
 * decode parses the text, requires the kind marker, and rebuilds each part with a matching reader
 * that fills absent keys with defaults, while list readers drop entries they cannot build.
 * looksLike and readPrefix help decide whether a picked file is a pack at all, and mergeOrders and
 * mergeInvoices combine decoded lists with local ones.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.Handover
import com.selnotra.app.domain.InvoiceCodec
import com.selnotra.app.domain.InvoiceParty
import com.selnotra.app.domain.InvoiceRecord
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.NextLayerConfig
import com.selnotra.app.domain.OrderPositions
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.PricingRules
import com.selnotra.app.domain.QuoteCalculationEvidence
import com.selnotra.app.domain.QuoteCostBreakdown
import com.selnotra.app.domain.QuoteOfferVersion
import com.selnotra.app.domain.QuoteProcessStepEvidence
import com.selnotra.app.domain.QuoteProcessStepState
import com.selnotra.app.domain.ShopNotice
import com.selnotra.app.domain.ToolSetup
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.Base64
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state of its own; every function works only on its arguments and on the store
 * or files passed in.
 */
object ShopPack {

    /**
     * Written as the "kind" value of every pack; decode rejects text whose kind differs, and
     * looksLike searches raw text for it, quoted or bare.
     */
    const val KIND = "selnotra.shop-pack"
    /**
     * Written into each pack under "version", next to kind and the export time.
     */
    const val VERSION = 1

    /** Largest shop mark file, in bytes, that is taken along. */
    const val MAX_LOGO_BYTES = 2L * 1024 * 1024

    /**
     * Reads the shop mark at [path] as Base64 together with its lower-case
     * extension ("png" when it has none). Missing, empty or oversized files
     * give a pair of empty strings.
     */
    fun logoOf(path: String): Pair<String, String> {
        // Nothing is read unless the path is non-blank, names a regular file and has a length in
        // 1..MAX_LOGO_BYTES, so a directory, an empty file or a 3 MB file all give ("", "").
        val file = File(path)
        if (path.isNotBlank() && file.isFile && file.length() in 1..MAX_LOGO_BYTES) {
            // The whole file is read into memory at once; the size check above caps that at
            // MAX_LOGO_BYTES.
            val data = Base64.getEncoder().encodeToString(file.readBytes())
            // The extension is lower-cased with Locale.ROOT, so "Mark.PNG" gives "png", and a file
            // named "mark" with no extension also gives "png".
            return data to file.extension.lowercase(Locale.ROOT).ifBlank { "png" }
        }
        // An empty Base64 string means no logo; encode then leaves the logo section out of the
        // pack.
        return "" to ""
    }

    /**
     * Writes each customer as one flat object in list order; customersOf reads the same keys back.
     */
    fun customersJson(customers: List<KnownCustomer>): JSONArray {
        val array = JSONArray()
        for (customer in customers) {
            val obj = JSONObject()
            obj.put("company", customer.company)
            obj.put("email", customer.email)
            // A blank country code is written as "DE", the same fallback customersOf applies when
            // reading.
            obj.put("countryCode", customer.countryCode.ifBlank { "DE" })
            obj.put("vatId", customer.vatId)
            obj.put("contactPerson", customer.contactPerson)
            obj.put("phone", customer.phone)
            obj.put("street", customer.street)
            obj.put("zip", customer.zip)
            obj.put("city", customer.city)
            // edited is written as a boolean; customersOf reads a missing flag as false.
            obj.put("edited", customer.edited)
            // formerNames and serverCustomerId are written only when present; customersOf reads
            // their absence as an empty list and empty text.
            if (customer.formerNames.isNotEmpty()) {
                obj.put("formerNames", JSONArray(customer.formerNames))
            }
            if (customer.serverCustomerId.isNotBlank()) {
                obj.put("serverCustomerId", customer.serverCustomerId)
            }
            array.put(obj)
        }
        return array
    }

    fun customersOf(array: JSONArray?): List<KnownCustomer> {
        // A missing customers section, which decode passes as null for packs without customers,
        // yields an empty list.
        if (array == null) return emptyList()
        // Entries that are not JSON objects are skipped through mapNotNull, so one bad entry does
        // not drop the others.
        return (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            val company = obj.optString("company").trim()
            // Company is the only required field: an entry whose company is empty after trimming,
            // such as "   ", is dropped.
            if (company.isEmpty()) return@mapNotNull null
            // All text fields are trimmed except countryCode, which is only replaced by "DE" when
            // blank; formerNames keeps only non-blank entries, so ["A", ""] becomes ["A"].
            KnownCustomer(
                company = company,
                email = obj.optString("email").trim(),
                countryCode = obj.optString("countryCode", "DE").ifBlank { "DE" },
                vatId = obj.optString("vatId").trim(),
                contactPerson = obj.optString("contactPerson").trim(),
                phone = obj.optString("phone").trim(),
                street = obj.optString("street").trim(),
                zip = obj.optString("zip").trim(),
                city = obj.optString("city").trim(),
                edited = obj.optBoolean("edited", false),
                formerNames = obj.optJSONArray("formerNames")?.let { names ->
                    (0 until names.length()).map { names.optString(it) }.filter { it.isNotBlank() }
                } ?: emptyList(),
                serverCustomerId = obj.optString("serverCustomerId").trim()
            )
        }
    }

    /**
     * Invoices merge by their unique number: known ones stay (their snapshot is
     * the truth), new ones are added, and a cancellation note always wins.
     */
    fun mergeInvoices(
        current: List<InvoiceRecord>,
        incoming: List<InvoiceRecord>
    ): List<InvoiceRecord> {
        // Keyed by invoice number with insertion order; current entries go in first, so for a
        // duplicate number the local record stays unless the replacement rule below fires.
        val merged = LinkedHashMap<String, InvoiceRecord>()
        for (invoice in current + incoming) {
            val known = merged[invoice.number]
            // Replacement happens only when the kept record has no cancellation number and the
            // newcomer has one. Example: local R-7 uncancelled, incoming R-7 with
            // cancelledByNumber S-2, so incoming is kept; when both carry a cancellation number,
            // the first one seen stays.
            if (known == null || (known.cancelledByNumber.isBlank() && invoice.cancelledByNumber.isNotBlank())) {
                merged[invoice.number] = invoice
            }
        }
        // The result is ordered by number with plain string comparison, character by character, so
        // "R-10" sorts before "R-9".
        return merged.values.sortedBy { it.number }
    }

    /** CAD and drawing file extensions a pack must never be mistaken for. */
    fun looksLikeCadName(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in setOf(
            "step", "stp", "ste", "dxf", "dwg", "pdf",
            "jpg", "jpeg", "png", "webp", "bmp"
        )

    /** Reads up to [maxBytes] (at least one) from the start of [file] as UTF-8 text. */
    fun readPrefix(file: File, maxBytes: Int = 80000): String {
        // Missing, non-regular or empty files give "" without opening a stream.
        if (file.isFile && file.length() > 0L) {
            // use closes the stream on every path, including the return from inside the block.
            BufferedInputStream(FileInputStream(file), 8192).use { stream ->
                val buf = ByteArray(maxBytes.coerceAtLeast(1))
                // One read call fills the buffer with at most maxBytes bytes; n is whatever that
                // call returns, and -1 at end of stream gives an empty string.
                val n = stream.read(buf)
                // Only the first n bytes are decoded; invalid UTF-8 sequences become replacement
                // characters under the standard String constructor.
                return if (n <= 0) "" else String(buf, 0, n, Charsets.UTF_8)
            }
        }
        return ""
    }

    /** File name a shop backup is offered under. */
    const val FILE_NAME = "SelnoTra_Shop.json"

    /** The whole shop of [store] as one snapshot, with the company logo. */
    fun snapshotOf(store: OfflineStore): Snapshot {
        // The company is loaded first because its logoPath decides which file logoOf embeds.
        val company = store.loadCompany()
        // A missing or oversized logo gives two empty strings, which encode then leaves out of the
        // pack.
        val (logo, extension) = logoOf(company.logoPath)
        // Arguments are positional and must follow the Snapshot constructor order; the logo data
        // and extension are both Strings, so swapping them would still compile.
        return Snapshot(
            company, store.loadPricing(), store.loadMachines(), store.loadTools(), store.loadUsers(),
            store.loadOrders(), store.loadNotices(), store.loadNextLayer(), store.loadAddOnCatalog(),
            store.loadInvoices(), store.loadInvoiceRecipients(), store.loadCustomers(), logo, extension,
        )
    }

    /** Writes the shop of [store] to [target] as a backup sealed with [password]. */
    fun export(store: OfflineStore, password: String, target: File): File {
        // The JSON from encode goes to ShopPackSeal.seal together with the password, and writeText
        // replaces any existing content of target with the sealed text as UTF-8.
        target.writeText(ShopPackSeal.seal(encode(snapshotOf(store)), password), Charsets.UTF_8)
        // Returns the same File it was given, so the caller can go on with the written target.
        return target
    }

    /** Guesses from name, MIME type and leading text whether a file is a shop pack. */
    fun looksLike(name: String, mime: String = "", text: String = ""): Boolean {
        // Lower-cased once with Locale.ROOT, so the name checks below ignore case; "MyShop.JSON"
        // matches the .json rule.
        val lower = name.lowercase(Locale.ROOT)
        // Drawing and image names are rejected before any content check, so a PDF whose text
        // happens to contain the kind marker is still not taken as a pack.
        if (looksLikeCadName(lower)) return false
        // A .json name containing "shop" or "selnotra" is accepted from the name alone, as with
        // FILE_NAME; no text is needed.
        if (lower.endsWith(".json") && (lower.contains("shop") || lower.contains("selnotra"))) return true
        // With a JSON MIME type, the bare kind marker anywhere in the text is enough.
        if (mime.contains("json", ignoreCase = true) && text.contains(KIND)) return true
        // Otherwise the marker must appear in quotes, the way encode writes it as a JSON string
        // value; empty text gives false.
        return text.contains("\"$KIND\"")
    }


    /**
     * exportedAt defaults to the current epoch milliseconds; a fixed value makes the output depend
     * only on the snapshot.
     */
    fun encode(snapshot: Snapshot, exportedAt: Long = System.currentTimeMillis()): String {
        val root = JSONObject()
        root.put("kind", KIND)
        root.put("version", VERSION)
        root.put("exportedAt", exportedAt)
        // Each section uses its own private writer; decode reads the same keys back with the
        // matching reader.
        root.put("company", companyJson(snapshot.company))
        root.put("pricing", pricingJson(snapshot.pricing))
        // List sections keep their order, and each element becomes one JSON object.
        root.put("machines", JSONArray().apply { snapshot.machines.forEach { put(machineJson(it)) } })
        root.put("tools", JSONArray().apply { snapshot.tools.forEach { put(toolJson(it)) } })
        root.put("users", JSONArray().apply { snapshot.users.forEach { put(userJson(it)) } })
        root.put("orders", JSONArray().apply { snapshot.orders.forEach { put(orderJson(it)) } })
        root.put("notices", JSONArray().apply { snapshot.notices.forEach { put(noticeJson(it)) } })
        // nextLayer is written in every pack, even with empty URLs, while the sections below are
        // optional.
        root.put("nextLayer", nextLayerJson(snapshot.nextLayer))
        // Nur weitergeben, wenn ein Katalog vorhanden ist.
        snapshot.addOnCatalog?.let { root.put("addOnCatalog", AddOnCodec.catalogToJson(it)) }

        // Rechnungen, Empfänger und Kunden nur dann hinein, wenn es wirklich etwas zu sichern gibt —
        // sonst würde jede Sicherung ein leeres Feld schreiben.
        if (snapshot.invoices.isNotEmpty()) {
            // The text from InvoiceCodec.encode is parsed into a JSONArray so the invoices nest as
            // real JSON; that constructor throws unless the text is an array, and then encode
            // throws as well.
            root.put("invoices", JSONArray(InvoiceCodec.encode(snapshot.invoices)))
        }
        if (snapshot.invoiceRecipients.isNotEmpty()) {
            // The recipients text is parsed into a JSONObject in the same way; text that is not a
            // JSON object makes encode throw.
            root.put("invoiceRecipients", JSONObject(InvoiceCodec.encodeRecipients(snapshot.invoiceRecipients)))
        }
        // Customers are written only when there are any; customersOf turns an absent section into
        // an empty list.
        if (snapshot.customers.isNotEmpty()) root.put("customers", customersJson(snapshot.customers))
        // Das Logo reist als Base64 mit.
        if (snapshot.logoBase64.isNotEmpty()) {
            // The logo travels as an object holding base64 and extension; decode cleans the
            // extension on the way back.
            root.put("logo", JSONObject().put("base64", snapshot.logoBase64).put("extension", snapshot.logoExtension))
        }

        // Indented by two spaces; the result is plain text, which export seals before writing.
        return root.toString(2)
    }

    /**
     * runCatching turns every failure into Result.failure, whether malformed JSON, a wrong kind,
     * or an exception thrown by a codec call.
     */
    fun decode(text: String): Result<Snapshot> = runCatching {
        val root = JSONObject(text)
        // The kind check runs before any section is read; a JSON object with kind "other" fails,
        // carrying the require message as the failure's message.
        require(root.optString("kind") == KIND) { "Das ist keine SelnoTra-Sicherung." }
        // Missing company, pricing and nextLayer sections become empty objects, so they are built
        // from their defaults; list sections go through objectsOf and drop entries their reader
        // rejects. A logo extension of ".PNG" becomes "png", and "tiff-x" becomes "tiffx".
        Snapshot(
            company = companyOf(root.optJSONObject("company") ?: JSONObject()),
            pricing = pricingOf(root.optJSONObject("pricing") ?: JSONObject()),
            machines = objectsOf(root.optJSONArray("machines")).mapNotNull(::machineOf),
            tools = objectsOf(root.optJSONArray("tools")).mapNotNull(::toolOf),
            users = objectsOf(root.optJSONArray("users")).mapNotNull(::userOf),
            orders = objectsOf(root.optJSONArray("orders")).mapNotNull(::orderOf),
            notices = objectsOf(root.optJSONArray("notices")).mapNotNull(::noticeOf),
            nextLayer = nextLayerOf(root.optJSONObject("nextLayer") ?: JSONObject()),
            addOnCatalog = root.optJSONObject("addOnCatalog")?.let { AddOnCodec.catalogFromJson(it.toString()) },
            invoices = InvoiceCodec.decode(root.optJSONArray("invoices")?.toString() ?: ""),
            invoiceRecipients = InvoiceCodec.decodeRecipients(
                root.optJSONObject("invoiceRecipients")?.toString() ?: "",
            ),
            customers = customersOf(root.optJSONArray("customers")),
            logoBase64 = root.optJSONObject("logo")?.optString("base64") ?: "",
            // Dateiendung klein, nur Buchstaben/Ziffern, höchstens fünf Zeichen.
            logoExtension = (root.optJSONObject("logo")?.optString("extension") ?: "")
                .lowercase()
                .filter(Char::isLetterOrDigit)
                .take(5),
        )
    }

    /**
     * Führt eingehende Bestellungen lokal zusammen, ohne Belege zu verlieren.
     *
     * Die eingehende Bestellung gewinnt. Ein leerer Angebots-PDF-Pfad und leere
     * Zusatzleistungen überschreiben die lokalen Werte aber nicht, und die
     * Angebotsversionen beider Seiten werden vereinigt.
     */
    fun mergeOrders(current: List<LocalOrder>, incoming: List<LocalOrder>): List<LocalOrder> {
        // Current orders fill the map first, in their own order; a repeated id within the current
        // list overwrites the earlier entry.
        val byId = LinkedHashMap<String, LocalOrder>()
        current.forEach { order -> byId[order.id] = order }
        // Each incoming order replaces the local one with the same id, or is appended when there
        // is none.
        incoming.forEach { remote ->
            val local = byId[remote.id]
            // Offer versions are concatenated local first and deduplicated by offer number and
            // version, so on a clash the local copy stays. Example: local [(A,1)] and remote
            // [(A,1),(A,2)] give local (A,1) followed by remote (A,2).
            byId[remote.id] = if (local == null) remote else remote.copy(
                offerPdfRelativePath = remote.offerPdfRelativePath.ifBlank { local.offerPdfRelativePath },
                offerVersions = (local.offerVersions + remote.offerVersions)
                    .distinctBy { it.offerNumber to it.version },
                addOns = if (remote.addOns.isEmpty) local.addOns else remote.addOns,
            )
        }
        // Newest createdAt comes first; orders with equal timestamps keep their map order because
        // the sort is stable.
        return byId.values.sortedByDescending { it.createdAt }
    }

    /**
     * Skips array entries that are not objects; a null array gives an empty list, so every list
     * section may be absent.
     */
    private fun objectsOf(array: JSONArray?): List<JSONObject> = if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    /**
     * Writes every company field as it is, empty ones included; companyOf reads them back with ""
     * for absent keys.
     */
    private fun companyJson(company: CompanyProfile) = JSONObject().apply {
        put("name", company.name)
        put("street", company.street)
        put("zip", company.zip)
        put("city", company.city)
        put("countryCode", company.countryCode)
        put("vatId", company.vatId)
        put("email", company.email)
        put("phone", company.phone)
        put("iban", company.iban)
        put("logoPath", company.logoPath)
        // ossRegistered is a boolean; companyOf reads a missing value as false.
        put("ossRegistered", company.ossRegistered)
        // holidayRegion and closedDays travel as opaque text and are not parsed here.
        put("holidayRegion", company.holidayRegion)
        put("closedDays", company.closedDays)
    }

    /**
     * countryCode becomes "DE" when absent or blank, the same fallback the customer and user
     * readers use.
     */
    private fun companyOf(item: JSONObject) = CompanyProfile(
        name = item.optString("name"),
        street = item.optString("street"),
        zip = item.optString("zip"),
        city = item.optString("city"),
        countryCode = item.optString("countryCode", "DE").ifBlank { "DE" },
        vatId = item.optString("vatId"),
        email = item.optString("email"),
        phone = item.optString("phone"),
        iban = item.optString("iban"),
        logoPath = item.optString("logoPath"),
        ossRegistered = item.optBoolean("ossRegistered", false),
        holidayRegion = item.optString("holidayRegion"),
        closedDays = item.optString("closedDays"),
    )

    /**
     * Pricing values are mostly text and are stored unparsed. When a key is absent, pricingOf
     * falls back to a default written in its own code, while a present but empty value stays
     * empty.
     */
    private fun pricingJson(rules: PricingRules) = JSONObject().apply {
            put("materialRateCents", rules.materialRateCents); put("laserBaseCents", rules.laserBaseCents); put("bendPerPartCents", rules.bendPerPartCents)
            put("setupCents", rules.setupCents); put("logisticsCents", rules.logisticsCents); put("cutRateCentsPerMeter", rules.cutRateCentsPerMeter)
            put("pierceCents", rules.pierceCents); put("notchCents", rules.notchCents); put("engraveCents", rules.engraveCents)
            // Percent surcharges and VAT are text as well; pricingOf's defaults for them apply
            // only when these keys are missing.
            put("expressPercent", rules.expressPercent); put("fastPercent", rules.fastPercent); put("vatPercent", rules.vatPercent)
            // Verfügbarkeitsflags nur bei Abweichung vom Freigegeben-Standard speichern
            if (!rules.fastReleased) put("fastReleased", false)
            // pricingOf reads a missing release flag as true, so leaving the key out and storing
            // true mean the same.
            if (!rules.expressReleased) put("expressReleased", false)
            // Optionale Abholpreise/Lieferzeiten nur bei Bedarf speichern
            if (rules.pickupLogisticsCents.isNotBlank()) put("pickupLogisticsCents", rules.pickupLogisticsCents)
            // These optional texts are omitted when blank and read back as "" by pricingOf, so a
            // blank value stays blank after a round trip.
            if (rules.deliveryDays.isNotBlank()) put("deliveryDays", rules.deliveryDays)
            if (rules.engraveSpeedMmMin.isNotBlank()) put("engraveSpeedMmMin", rules.engraveSpeedMmMin)
            if (rules.engraveMachine.isNotBlank()) put("engraveMachine", rules.engraveMachine)
            if (rules.kFactorRule.isNotBlank()) put("kFactorRule", rules.kFactorRule)
            if (rules.engraveAreaMm2Min.isNotBlank()) put("engraveAreaMm2Min", rules.engraveAreaMm2Min)
            if (rules.engraveTextSecPerChar.isNotBlank()) put("engraveTextSecPerChar", rules.engraveTextSecPerChar)
            if (rules.engraveHourCents.isNotBlank()) put("engraveHourCents", rules.engraveHourCents)
            // Teil-Zeitbasis (Maschinenpark)
            put("laserHourCents", rules.laserHourCents); put("bendHourCents", rules.bendHourCents); put("countersinkHourCents", rules.countersinkHourCents); put("setupHourCents", rules.setupHourCents)
            // Minute and second values are stored verbatim, decimal commas included, as in
            // pricingOf's default for bendSetupPerBendMin.
            put("laserSetupMin", rules.laserSetupMin); put("bendSetupMin", rules.bendSetupMin); put("bendSetupPerBendMin", rules.bendSetupPerBendMin)
            put("secondsPerBend", rules.secondsPerBend); put("cutSpeedMmMin", rules.cutSpeedMmMin)
            // Aktive Materialstammliste und eigene Materialien reisen mit
            put("materialRatesJson", rules.materialRatesJson)
            // Both material lists are JSON text carried as string values, so they are escaped
            // inside the pack and not parsed here; pricingOf reads them with optString.
            put("ownMaterialsJson", rules.ownMaterialsJson)
            // Materialeinsatz
            put("materialWastePercent", rules.materialWastePercent)
            // Always written; pricingOf reads an absent value as "".
            put("sapIdocUrl", rules.sapIdocUrl)
            // Rohr-Parameter
            put("tubeHourCents", rules.tubeHourCents)
            // Tube and punch fields are always written; when a pack lacks one, pricingOf uses its
            // own default, which for some of them is "".
            put("tubeSetupMin", rules.tubeSetupMin)
            put("tubeCutSpeedMmMin", rules.tubeCutSpeedMmMin)
            put("tubeHandlingSec", rules.tubeHandlingSec)
            // Stanz-Parameter
            put("punchHourCents", rules.punchHourCents)
            put("punchSetupMin", rules.punchSetupMin)
            put("punchHitsPerMin", rules.punchHitsPerMin)
            put("punchToolChangeSec", rules.punchToolChangeSec)
            put("punchNibblePitchMm", rules.punchNibblePitchMm)
            put("punchToolsMm", rules.punchToolsMm)
            // All four confirmation fields are always written; pricingOf reads
            // shopParametersConfirmedAt with optLong, so a missing value becomes 0, and the three
            // text fields become "".
            put("shopParametersFingerprint", rules.shopParametersFingerprint)
            put("shopParametersConfirmedBy", rules.shopParametersConfirmedBy)
            put("shopParametersConfirmedAt", rules.shopParametersConfirmedAt)
            put("shopParametersConfirmationBasis", rules.shopParametersConfirmationBasis)
        }

/**
 * Converts shop pricing settings, machine profiles and tool setups to and from JSON.
 */

    private fun pricingOf(o: JSONObject) = PricingRules(
        materialRateCents = o.optString("materialRateCents", "620"),
        laserBaseCents = o.optString("laserBaseCents", "7250"),
        bendPerPartCents = o.optString("bendPerPartCents", "500"),
        setupCents = o.optString("setupCents", "3000"),
        logisticsCents = o.optString("logisticsCents", "2400"),
        cutRateCentsPerMeter = o.optString(
            "cutRateCentsPerMeter",
            "180"
        ),
        pierceCents = o.optString("pierceCents", "35"),
        notchCents = o.optString("notchCents", "80"),
        engraveCents = o.optString("engraveCents", "50"),
        engraveSpeedMmMin = o.optString("engraveSpeedMmMin", ""),
        engraveMachine = o.optString("engraveMachine", ""),
        kFactorRule = o.optString("kFactorRule", ""),
        engraveAreaMm2Min = o.optString("engraveAreaMm2Min", ""),
        engraveTextSecPerChar = o.optString(
            "engraveTextSecPerChar",
            ""
        ),
        engraveHourCents = o.optString("engraveHourCents", ""),
        expressPercent = o.optString("expressPercent", "30"),
        fastPercent = o.optString("fastPercent", "15"),
        fastReleased = o.optBoolean("fastReleased", true),
        expressReleased = o.optBoolean("expressReleased", true),
        pickupLogisticsCents = o.optString("pickupLogisticsCents", ""),
        deliveryDays = o.optString("deliveryDays", ""),
        vatPercent = o.optString("vatPercent", "19"),
        laserHourCents = o.optString("laserHourCents", "9500"),
        bendHourCents = o.optString("bendHourCents", ""),
        countersinkHourCents = o.optString("countersinkHourCents", ""),
        setupHourCents = o.optString("setupHourCents", ""),
        laserSetupMin = o.optString("laserSetupMin", "8"),
        bendSetupMin = o.optString("bendSetupMin", "12"),
        bendSetupPerBendMin = o.optString("bendSetupPerBendMin", "1,5"),
        secondsPerBend = o.optString("secondsPerBend", "6"),
        cutSpeedMmMin = o.optString("cutSpeedMmMin"),
        materialRatesJson = o.optString("materialRatesJson"),
        ownMaterialsJson = o.optString("ownMaterialsJson"),
        sapIdocUrl = o.optString("sapIdocUrl"),
        tubeHourCents = o.optString("tubeHourCents", ""),
        tubeSetupMin = o.optString("tubeSetupMin", "10"),
        tubeCutSpeedMmMin = o.optString("tubeCutSpeedMmMin", ""),
        tubeHandlingSec = o.optString("tubeHandlingSec", "30"),
        punchHourCents = o.optString("punchHourCents", ""),
        punchSetupMin = o.optString("punchSetupMin", "15"),
        punchHitsPerMin = o.optString("punchHitsPerMin", "300"),
        punchToolChangeSec = o.optString("punchToolChangeSec", "15"),
        punchNibblePitchMm = o.optString("punchNibblePitchMm", "3"),
        punchToolsMm = o.optString("punchToolsMm", ""),
        shopParametersFingerprint = o.optString("shopParametersFingerprint", ""),
        shopParametersConfirmedBy = o.optString("shopParametersConfirmedBy", ""),
        shopParametersConfirmedAt = o.optLong("shopParametersConfirmedAt", 0L),
        shopParametersConfirmationBasis = o.optString("shopParametersConfirmationBasis", ""),
        materialWastePercent = o.optString("materialWastePercent", ""),
    )

    /**
     * Every numeric machine field is written even when zero; machineOf reads absent ones back as
     * zero.
     */
    private fun machineJson(m: MachineProfile) = JSONObject().apply {
        put("maker", m.maker)
        put("model", m.model)
        put("forceTons", m.forceTons)
        put("workingLengthMm", m.workingLengthMm)
        put("quantity", m.quantity)
        put("toolingSystem", m.toolingSystem)
        // Kind is stored by enum name; machineOf maps an unknown or missing name to PRESS_BRAKE.
        put("kind", m.kind.name)
        put("equipmentOrigin", m.equipmentOrigin)
        put("internalName", m.internalName)
        put("location", m.location)
        put("laserPowerKw", m.laserPowerKw)
        put("maxThicknessMm", m.maxThicknessMm)
        // Per-group thickness limits go in as a nested object only when there are any; machineOf
        // keeps only positive values.
        if (m.maxThicknessByGroupMm.isNotEmpty()) {
            put("maxThicknessByGroupMm", JSONObject(m.maxThicknessByGroupMm))
        }
        put("daylightMm", m.daylightMm)
        put("throatDepthMm", m.throatDepthMm)
        put("backgaugeTravelMm", m.backgaugeTravelMm)
        put("backgaugeFingerMm", m.backgaugeFingerMm)
        put("sideFrameGapMm", m.sideFrameGapMm)
        put("maxProfileMm", m.maxProfileMm)
        // machineId is taken from stableId() rather than the raw field, and machineOf stores it
        // back into machineId, so a re-imported profile carries that value.
        put("machineId", m.stableId())
        put("active", m.active)
        put("hourlyRateCents", m.hourlyRateCents)
        put("setupTimeMin", m.setupTimeMin)
        put("cutSpeedMmMin", m.cutSpeedMmMin)
        put("secondsPerBend", m.secondsPerBend)
    }

    /**
     * Returns null instead of throwing when maker or model is missing or the profile cannot be
     * built, so one bad entry is skipped. Missing ints and doubles read as 0, quantity as 1.
     */
    private fun machineOf(o: JSONObject): MachineProfile? = runCatching {
        // Only maker and model use getString, so only their absence rejects a machine;
        // {"maker":"X"} gives null. Group limits keep positive numbers only, so {"a":3,"b":0}
        // becomes {a=3.0}.
        MachineProfile(
            maker = o.getString("maker"),
            model = o.getString("model"),
            forceTons = o.optInt("forceTons"),
            workingLengthMm = o.optInt("workingLengthMm"),
            quantity = o.optInt("quantity", 1),
            toolingSystem = o.optString("toolingSystem", "Universal"),
            kind = runCatching { MachineKind.valueOf(o.optString("kind", "PRESS_BRAKE")) }
                .getOrDefault(MachineKind.PRESS_BRAKE),
            internalName = o.optString("internalName"),
            location = o.optString("location"),
            equipmentOrigin = o.optString("equipmentOrigin", ""),
            laserPowerKw = o.optDouble("laserPowerKw", 0.0),
            maxThicknessMm = o.optDouble("maxThicknessMm", 0.0),
            maxThicknessByGroupMm = o.optJSONObject("maxThicknessByGroupMm")
                ?.let { obj ->
                    obj.keys().asSequence()
                        .associateWith { k -> obj.optDouble(k, 0.0) }
                        .filterValues { it > 0.0 }
                } ?: emptyMap(),
            daylightMm = o.optDouble("daylightMm", 0.0),
            throatDepthMm = o.optDouble("throatDepthMm", 0.0),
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
        )
    }.getOrNull()

    /**
     * Writes the tool along with the list of machine ids it is tied to; toolOf reads them back
     * with the same keys.
     */
    private fun toolJson(t: ToolSetup) = JSONObject().apply {
        put("name", t.name)
        put("punchRadiusMm", t.punchRadiusMm)
        put("dieOpeningMm", t.dieOpeningMm)
        put("maxForceTonsPerMeter", t.maxForceTonsPerMeter)
        put("availableLengthMm", t.availableLengthMm)
        put("validated", t.validated)
        put("quantity", t.quantity)
        put("toolingSystem", t.toolingSystem)
        put("equipmentOrigin", t.equipmentOrigin)
        // machineIds becomes a JSON array; toolOf reads each entry back through optString.
        put("machineIds", JSONArray(t.machineIds))
    }

// Converts tool, user and order records to and from JSON objects.

    /**
     * Returns null instead of throwing when "name" is missing, so malformed tool entries can be
     * dropped. Missing doubles and ints read as 0, but quantity defaults to 1 and
     * machineIds to an empty list.
     */
    private fun toolOf(item: JSONObject): ToolSetup? = runCatching {
        // Only name is required; validated reads false and toolingSystem reads "Universal" when
        // absent.
        ToolSetup(
            name = item.getString("name"),
            punchRadiusMm = item.optDouble("punchRadiusMm", 0.0),
            dieOpeningMm = item.optDouble("dieOpeningMm", 0.0),
            maxForceTonsPerMeter = item.optDouble("maxForceTonsPerMeter", 0.0),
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
     * The stored passwordHash and salt go into the pack unchanged; userOf requires both, so a user
     * entry without them is dropped on import.
     */
    private fun userJson(user: AppUser): JSONObject = JSONObject().apply {
        put("id", user.id)
        put("username", user.username)
        put("passwordHash", user.passwordHash)
        put("salt", user.salt)
        // Role is stored by enum name and read back through AppUserRole.fromStored.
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
    }

    /**
     * id, username, passwordHash and salt are read with getString; if any is missing, runCatching
     * returns null and decode skips the user.
     */
    private fun userOf(item: JSONObject): AppUser? = runCatching {
        // countryCode falls back to "DE" when absent or blank, and active reads true when absent.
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
            serverCustomerId = item.optString("serverCustomerId")
        )
    }.getOrNull()

    /**
     * Writes the order under fixed keys; several optional fields appear only when set, and orderOf
     * reads their absence as empty text or zero.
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
        // Delivery tier is stored by enum name; orderOf maps an unknown name to STANDARD.
        put("deliveryTier", order.deliveryTier.name)
        put("grossCents", order.grossCents)
        // Handover is written only when it is not DELIVERY; orderOf reads a missing key as
        // "DELIVERY" through Handover.of.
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
        // Status is stored by enum name; orderOf falls back to REQUESTED for an unknown name.
        put("status", order.status.name)
        // createdAt is required by orderOf and is the sort key mergeOrders uses.
        put("createdAt", order.createdAt)
        put("serviceDate", order.serviceDate)
        put("offerPdfRelativePath", order.offerPdfRelativePath)
        // orderOf drops blank entries from this array when reading it back.
        put("originalAttachmentPaths", JSONArray(order.originalAttachmentPaths))
        // Each offer version carries its own evidence object; orderOf turns entries that are not
        // objects into empty objects, which offerVersionOf then rejects.
        put("offerVersions", JSONArray().also { versions ->
            order.offerVersions.forEach { versions.put(offerVersionJson(it)) }
        })
        // addOns is written only when not empty; when the key is absent, orderOf passes null to
        // AddOnCodec.orderFromJson.
        if (!order.addOns.isEmpty) put("addOns", AddOnCodec.orderToJson(order.addOns))
        // OrderFlowCodec and OrderPositions write into this same object, so their keys share one
        // namespace with the order keys; orderOf reads commerce from its "commerce" object and
        // positions from the whole order object.
        OrderFlowCodec.put(this, order.commerce)
        OrderPositions.put(this, order.positions)
        if (order.kFactorEntered.isNotBlank()) {
            put("kFactorEntered", order.kFactorEntered)
        }
        // Always written; orderOf reads a missing value as 0.0.
        put("countersinkMinutes", order.countersinkMinutes)
        // Anfragenummer: nur geschrieben, wenn belegt
        if (order.requestNumber.isNotBlank()) put("requestNumber", order.requestNumber)
        // Evidence is written only when there is some; orderOf parses each entry in its own
        // runCatching, so one broken entry is dropped and the rest kept.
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
        // Sync fields are omitted when blank; orderOf reads a missing syncStatus as "LOCAL_ONLY"
        // and a missing serverFileIdsJson as "{}".
        if (order.syncError.isNotBlank()) put("syncError", order.syncError)
        // Archivzeitpunkt (nur geschrieben, wenn belegt)
        if (order.archivedAtEpochMs > 0) put("archivedAtEpochMs", order.archivedAtEpochMs)
    }

    // Rebuilds a stored order; yields null when a required field is missing or malformed.
    private fun orderOf(item: JSONObject): LocalOrder? = runCatching {
        // Arguments before requestNumber are positional and must follow LocalOrder's constructor
        // order. The required keys are id, company, fileName, material, thicknessMm, quantity,
        // grossCents and createdAt; if any one is missing, the whole order becomes null and decode
        // skips it. The other keys fall back to empty text, zero or false, and archivedAtEpochMs
        // to 0.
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
            item.optInt("approvedConfidencePercent"), item.optDouble("approvedRequiredForceTons", 0.0), item.optString("approvedFlangeChainMm"),
            item.optDouble("approvedFlatLengthMm", 0.0), item.optString("approvedBendDirections"), item.optString("approvedHoleSpecifications"), item.optString("approvedNotchSpecifications"),
            item.optString("confirmedEvidenceKeys"), item.optString("fileLineChoices"), item.optString("invoiceNumber"),
            item.optString("approvalChecks"), item.optString("approvedFileSha256"), item.optLong("approvedAt"),
            item.optDouble("cutMinutes", 0.0), item.optDouble("bendMinutes", 0.0), item.optDouble("setupMinutes", 0.0), item.optDouble("countersinkMinutes", 0.0),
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
     * Optional parts go in first inside apply, then the fixed keys are chained on; evidence is
     * written in every case because offerVersionOf rejects a version without it.
     */
    private fun offerVersionJson(value: QuoteOfferVersion) = JSONObject()
        .apply {
            // addOnQuote is written only when present; offerVersionOf passes null to
            // AddOnCodec.quoteFromJson when it is absent.
            value.addOnQuote?.let { put("addOnQuote", AddOnCodec.quoteToJson(it)) }
            if (value.scheduledDate.isNotBlank()) put("scheduledDate", value.scheduledDate)
            // Read back cut to 1000 characters, so a longer note is shortened on import.
            if (value.revisionNote.isNotBlank()) put("revisionNote", value.revisionNote)
            // Positions share this object with the version keys and are read back by
            // OrderPositions.read on the same object.
            OrderPositions.put(this, value.positions)
        }
        .put("offerNumber", value.offerNumber).put("version", value.version)
        .put("approvalStatus", value.approvalStatus).put("approvedAtEpochMs", value.approvedAtEpochMs)
        .put("approvedBy", value.approvedBy).put("pdfRelativePath", value.pdfRelativePath)
        .put("evidence", evidenceJson(value.calculationEvidence))


    /**
     * Nullable numbers are written only when set; evidenceOf reads a missing key back as null, so
     * null and absent mean the same after a round trip.
     */
    private fun evidenceJson(e: QuoteCalculationEvidence): JSONObject = JSONObject().apply {
        put("schemaVersion", e.schemaVersion)
        put("calculatedAtEpochMs", e.calculatedAtEpochMs)
        put("material", e.material)
        put("thicknessMm", e.thicknessMm)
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
        // parametersConfirmed and binding are booleans; evidenceOf reads missing ones as false.
        put("parametersConfirmed", e.parametersConfirmed)
        put("netCents", e.netCents)
        put("vatCents", e.vatCents)
        put("grossCents", e.grossCents)
        e.grossCentsPerPiece?.let { put("grossCentsPerPiece", it) }
        put("binding", e.binding)
        put("status", e.status)
        // Missing inputs keep their order as an array of strings.
        put("missingInputs", JSONArray().apply { e.missingInputs.forEach(::put) })
        put("reason", e.reason)
        put("priceSource", e.priceSource)
        put("processScope", e.processScope)
        put("manufacturingProcess", e.manufacturingProcess)
        // Each step stores its state by enum name; evidenceOf maps unknown or missing names to
        // UNCLEAR.
        put("processSteps", JSONArray().apply {
            e.processSteps.forEach { step ->
                put(JSONObject().apply {
                    put("code", step.code); put("label", step.label)
                    put("state", step.state.name)
                    // costCents is left out when null, and evidenceOf reads its absence back as
                    // null.
                    step.costCents?.let { put("costCents", it) }
                    put("note", step.note)
                })
            }
        })
        // Every breakdown number is written only when non-null; the three rate sources below are
        // always written as text.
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
            // bendCountPerPiece is an Int here, and evidenceOf reads it back with optInt.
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
            // engraveElements and engraveTextChars are Ints here but are read back through double
            // and toInt.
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
            // deliveredNetCents is written as its own type, and evidenceOf reads it back with
            // optLong.
            e.costBreakdown.deliveredNetCents?.let { put("deliveredNetCents", it) }
            e.costBreakdown.vatPercent?.let { put("vatPercent", it) }
            // Rate sources are always present in the written object; evidenceOf reads absent ones
            // as "".
            put("laserRateSource", e.costBreakdown.laserRateSource)
            put("bendRateSource", e.costBreakdown.bendRateSource)
            put("setupRateSource", e.costBreakdown.setupRateSource)
        })
    }

    /**
     * A missing costBreakdown becomes an empty object, so every breakdown number reads as null and
     * every rate source as "".
     */
    private fun evidenceOf(e: JSONObject): QuoteCalculationEvidence {
        val b = e.optJSONObject("costBreakdown") ?: JSONObject()
        // A missing key and an explicit JSON null both give null; otherwise optDouble is used,
        // which gives NaN for text that is not a number.
        fun double(key: String) = if (b.has(key) && !b.isNull(key)) b.optDouble(key) else null
        // bendCountPerPiece and deliveredNetCents use isNull, which is also true for absent keys,
        // so both cases give null. engraveElements and engraveTextChars pass through double and
        // then toInt, so 3.9 becomes 3.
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
        // Same null rule as double above, applied to the top-level evidence object.
        fun doubleField(key: String) = if (e.has(key) && !e.isNull(key)) e.optDouble(key) else null
        // schemaVersion reads 1, priceSource "CALCULATED" and processScope "UNKNOWN" when absent,
        // and the cent totals read 0. Process step entries that are not objects map to null and
        // are filtered out, so ["x", {...}] keeps one step.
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
     * A missing offer number or version reads as "" and 0; only the evidence object is required.
     */
    private fun offerVersionOf(o: JSONObject): QuoteOfferVersion? = runCatching {
        // The return null leaves offerVersionOf itself because runCatching is inline, so a version
        // without evidence yields null before anything else is built.
        QuoteOfferVersion(
            offerNumber = o.optString("offerNumber"),
            version = o.optInt("version"),
            approvalStatus = o.optString("approvalStatus"),
            approvedAtEpochMs = o.optLong("approvedAtEpochMs"),
            approvedBy = o.optString("approvedBy"),
            pdfRelativePath = o.optString("pdfRelativePath"),
            calculationEvidence = o.optJSONObject("evidence")?.let(::evidenceOf) ?: return null,
            addOnQuote = AddOnCodec.quoteFromJson(o.optJSONObject("addOnQuote")),
            scheduledDate = o.optString("scheduledDate"),
            revisionNote = o.optString("revisionNote").take(1000),
            positions = OrderPositions.read(o)
        )
    }.getOrNull()

    /**
     * Writes all six notice fields in every case, empty ones included.
     */
    private fun noticeJson(notice: ShopNotice): JSONObject = JSONObject().apply {
        put("id", notice.id); put("orderId", notice.orderId); put("ownerUserId", notice.ownerUserId)
        put("title", notice.title); put("detail", notice.detail); put("createdAt", notice.createdAt)
    }

    /**
     * Only id is required; a notice without it becomes null and decode skips it.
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

    /**
     * The three URLs are always written, even when empty.
     */
    private fun nextLayerJson(config: NextLayerConfig): JSONObject = JSONObject().apply {
        put("serverUrl", config.serverUrl); put("camUrl", config.camUrl); put("paymentUrl", config.paymentUrl)
    }

    /**
     * Absent URLs read as ""; decode passes an empty object when the section is missing, so the
     * whole config then comes out empty.
     */
    private fun nextLayerOf(o: JSONObject): NextLayerConfig = NextLayerConfig(
        serverUrl = o.optString("serverUrl"),
        camUrl = o.optString("camUrl"),
        paymentUrl = o.optString("paymentUrl")
    )

// The nested Snapshot data class bundles the shop's company, pricing, machine, tool,
// user, order, notice, invoice, customer and logo data into one value.

  data class Snapshot(
      val company: CompanyProfile,
      val pricing: PricingRules,
      val machines: List<MachineProfile>,
      val tools: List<ToolSetup>,
      val users: List<AppUser>,
      val orders: List<LocalOrder>,
      val notices: List<ShopNotice>,
      val nextLayer: NextLayerConfig = NextLayerConfig(),
      val addOnCatalog: AddOnCatalog? = null,
      val invoices: List<InvoiceRecord> = emptyList(),
      val invoiceRecipients: Map<String, InvoiceParty> = emptyMap(),
      val customers: List<KnownCustomer> = emptyList(),
      val logoBase64: String = "",
      val logoExtension: String = ""
  )
}
