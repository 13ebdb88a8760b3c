/*
 * Wraps the shop's QA HTTP API for both the customer side and the shop office: signing in, listing
 * customer requests and downloading their originals, publishing and fetching offers, recording
 * customer decisions, submitting new requests, syncing order steps, publishing the add-on catalog
 * and managing shop users. Each public call builds a route under the checked base address. It goes
 * through send() for JSON or download() for raw bytes and turns the answer into one of the nested
 * data classes. Most calls take the Session from login(): its token becomes the bearer header, and
 * its shopId, role and customerId go into routes and are used to filter or check what the server
 * returns. Server refusals and failed local checks both arrive as IllegalArgumentException.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AddOnOrder
import com.selnotra.app.domain.AddOnPart
import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.Handover
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderSync
import com.selnotra.app.domain.QuoteOfferVersion
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the normalized base URI and the two timeouts, so one instance can serve any number of
 * sessions; each request opens and disconnects its own connection.
 */
class QaShopApi(
    baseUrl: String,
    private val connectTimeoutMs: Int = 4_000,
    private val readTimeoutMs: Int = 20_000,
) {
    /**
     * The result of login(), passed back into almost every call. The token is sent as the bearer
     * header, and a role of "CUSTOMER" switches several list calls to show only records whose
     * customerId matches this one.
     */
    data class Session(
        val token: String,
        val userId: String,
        val role: String,
        val shopId: String,
        val customerId: String,
        val customerCompany: String,
        val customerEmail: String,
    )

    /**
     * One customer request as listCustomerRequests() reads it. Most text fields come from the
     * nested "request" payload, while status, customer identity and the order come from the list
     * item itself. files stays empty until downloadCustomerRequestFiles() returns a copy with
     * them.
     */
    data class ReceivedRequest(
        val requestId: String,
        val status: String,
        val requestNumber: String,
        val reference: String,
        val material: String,
        val thicknessMm: String,
        val quantity: Int,
        val requestedDeliveryDate: String,
        val deliveryTier: String,
        val handover: String,
        val createdAtEpochMs: Long,
        val addOns: AddOnOrder,
        val customerId: String = "",
        val customerCompany: String = "",
        val customerEmail: String = "",
        val customerNote: String = "",
        /** The server's order state for this request; null while it has none. */
        val order: OrderSync.ServerOrder? = null,
        val files: List<ReceivedFile> = emptyList(),
    )

    /** One original of a request as the server lists it; [bytes] is filled by the download. */
    class ReceivedFile(val fileId: String, val name: String, val sizeBytes: Long, val sha256: String, val bytes: ByteArray = ByteArray(0))

    /**
     * One offer version as offerOf() reads it from the server. The fields overriding PortalOffer
     * feed the shared portal checks. decision, decidedAtEpochMs and decisionReason stay "" and 0
     * while the server sends no customerDecision object.
     */
    data class RemoteOfferVersion(
        val offerId: String,
        val shopId: String,
        val requestId: String,
        val customerId: String,
        val requestNumber: String,
        val offerNumber: String,
        val version: Int,
        override val approvalStatus: String,
        override val status: String,
        val pdfSizeBytes: Long,
        override val pdfSha256: String,
        val validUntil: String,
        override val decisionStatus: String,
        val decision: String,
        val decidedAtEpochMs: Long,
        val decisionReason: String,
    ) : PortalOffer

    /**
     * The server's confirmation of a decide() call, built only after the echoed offer number,
     * version and decision matched the request. replayed is passed through as the server reports
     * it.
     */
    data class Decision(
        val decisionId: String,
        val decision: String,
        val offerNumber: String,
        val version: Int,
        val decidedAtEpochMs: Long,
        val reason: String,
        val replayed: Boolean,
    )

    /**
     * The catalog version is carried twice, once here and once inside the catalog, both read from
     * the same "version" field.
     */
    data class RemoteAddOnCatalog(val version: Int, val catalog: AddOnCatalog)

    /**
     * Returned by submit() only after the server answered the final submit step with status
     * SUBMITTED.
     */
    data class Submission(val requestId: String, val status: String)

    /** Upload limits the server announces; null when it names none. */
    data class Capabilities(val maxFileBytes: Long?, val maxDrawingBytes: Long?)

    /** One saved revision of the office's offer work on a request, shared between the shop's PCs. */
    data class RemoteOfferDraft(
        val requestId: String,
        val revision: Int,
        val offerNumber: String,
        val version: Int,
        val grossCents: Long,
        val note: String,
        val savedBy: String,
        val savedAtEpochMs: Long,
    )

    /**
     * A shop user as the users endpoints return it. customerId and displayName are read with
     * jsonText, so a JSON null becomes "".
     */
    data class ManagedAccount(
        val userId: String,
        val shopId: String,
        val customerId: String,
        val username: String,
        val email: String,
        val displayName: String,
        val role: String,
        val active: Boolean,
    )

    /**
     * The server's answer to inviteManagedUser(), with every field read as optString, so a missing
     * field is "".
     */
    data class Invitation(val invitationId: String, val email: String, val role: String, val expiresAt: String)

    /**
     * Thrown by send() and download() for every non-2xx reply, redirects included. Because it
     * extends IllegalArgumentException, a caller catching that type also catches the require
     * failures in this class. The message names only the HTTP status, and code holds the server's
     * error field.
     */
    class ServerRefusal(
        override val status: Int,
        override val code: String,
    ) : IllegalArgumentException("QA-Serverfehler HTTP $status."), PortalRefusal

    /**
     * parse() returns null for anything other than https or plain http to a loopback host, so a
     * bad address fails at construction and never at the first request.
     */
    private val base = parse(baseUrl)
        ?: throw IllegalArgumentException("Serveradresse ungültig: nur https oder der lokale QA-Server.")

    /**
     * base always ends in "/", because parse() rebuilds it with that path, so this gives the
     * address without the trailing slash.
     */
    val address: String get() = base.toString().trimEnd('/')
    /**
     * True only for plain http to a host in LOOPBACK; any https base turns decide() off.
     */
    val decisionsEnabled: Boolean get() = base.scheme == "http" && base.host in LOOPBACK

    /**
     * Blank credentials fail locally before any request. The portalCode key is added to the body
     * only when the caller passes one.
     */
    fun login(username: String, password: String, portalCode: String? = null): Session {
        if (username.isBlank() || password.isBlank()) {
            throw IllegalArgumentException("QA-Serveranmeldung benötigt Benutzername und Passwort.")
        }
        val response = send(
            "/v1/auth/login", "POST",
            JSONObject().put("username", username).put("password", password)
                .apply { if (portalCode != null) put("portalCode", portalCode) }.toString(),
        )
        // getString throws when token, user, role or shop is missing, so a partial answer never
        // yields a Session. The three customer fields use optString and read as "" when absent.
        return Session(
            response.getString("accessToken"),
            response.getString("userId"),
            response.getString("role"),
            response.getString("shopId"),
            response.optString("customerId"),
            response.optString("customerCompany"),
            response.optString("customerEmail"),
        )
    }

    /**
     * Every failure, a ServerRefusal or a network error, is swallowed, so a local sign-out never
     * fails because of the server.
     */
    fun logout(session: Session) {
        runCatching { send("/v1/auth/logout", "POST", "{}", session.token) }
    }

    /**
     * Reads the shop's published add-on rules. An answer whose shopId differs from the session's
     * is refused as a whole.
     */
    fun getAddOnCatalog(session: Session): RemoteAddOnCatalog {
        val root = send("/v1/shops/${path(session.shopId)}/addon-catalog", "GET", token = session.token)
        if (root.optString("shopId") != session.shopId) {
            throw IllegalArgumentException("Preisregeln gehören nicht zu diesem Betrieb.")
        }
        val services = root.optJSONArray("services") ?: JSONArray()
        // Array entries that are not objects are skipped, as are entries for which
        // AddOnCodec.serviceFromJson returns null.
        val parsed = (0 until services.length()).mapNotNull { services.optJSONObject(it)?.let(AddOnCodec::serviceFromJson) }
        return RemoteAddOnCatalog(root.optInt("version"), AddOnCatalog(
            version = root.optInt("version"),
            fingerprint = root.optString("fingerprint"),
            services = parsed,
        ))
    }

    /**
     * Builds the request list from the server and keeps only what belongs to this session. The
     * filtering is done here on top of whatever the server returns.
     */
    fun listCustomerRequests(session: Session): List<ReceivedRequest> {
        val response = send("/v1/shops/${path(session.shopId)}/requests", "GET", token = session.token)
        val array = response.optJSONArray("requests") ?: JSONArray()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val requestId = item.optString("requestId")
            // Drops items from another shop and items without an id, since the id is needed for
            // every later route.
            if (item.optString("shopId") != session.shopId || requestId.isBlank()) return@mapNotNull null
            // A customer session keeps only its own requests, while office roles keep every
            // request of the shop.
            if (session.role == "CUSTOMER" && item.optString("customerId") != session.customerId) return@mapNotNull null
            // A missing "request" object becomes an empty one, so each payload field then reads as
            // "" or 0 and the item is still listed.
            val payload = item.optJSONObject("request") ?: JSONObject()
            ReceivedRequest(
                requestId,
                item.optString("status"),
                payload.jsonText("requestNumber"),
                payload.jsonText("reference"),
                payload.jsonText("material"),
                payload.jsonText("thicknessMm"),
                payload.optInt("quantity"),
                payload.jsonText("requestedDeliveryDate"),
                payload.jsonText("deliveryTier"),
                payload.jsonText("handover"),
                runCatching { Instant.parse(item.optString("createdAt")).toEpochMilli() }.getOrDefault(0L),
                AddOnCodec.receivedOrder(payload.optJSONObject("addOns"), payload.optJSONObject("addOnQuote")),
                item.optString("customerId"),
                item.jsonText("customerCompany"),
                item.jsonText("customerEmail"),
                payload.jsonText("customerNote"),
                item.optJSONObject("order")?.let(::serverOrderOf),
            )
        }
    }

    /**
     * Lists the offer versions of one request. Only APPROVED versions of this shop and request are
     * kept. A customer sees only those that are also PUBLISHED and carry its own customerId, while
     * office roles also see approved versions not yet published.
     */
    fun getOfferVersions(session: Session, requestId: String): List<RemoteOfferVersion> {
        val root = send(
            "/v1/shops/${path(session.shopId)}/requests/${path(requestId)}/offers", "GET", token = session.token,
        )
        val array = root.optJSONArray("offers") ?: JSONArray()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            offerOf(item).takeIf {
                it.shopId == session.shopId && it.requestId == requestId && it.approvalStatus == "APPROVED"
            }?.takeUnless {
                session.role == "CUSTOMER" &&
                    (it.status != "PUBLISHED" || it.customerId != session.customerId)
            }
        }
    }

    /**
     * The customerDecision object is optional. Without it the decision fields fall back to "" and
     * 0.
     */
    private fun offerOf(item: JSONObject): RemoteOfferVersion {
        val decision = item.optJSONObject("customerDecision")
        return RemoteOfferVersion(
            offerId = item.optString("offerId"),
            shopId = item.optString("shopId"),
            requestId = item.optString("requestId"),
            customerId = item.optString("customerId"),
            requestNumber = item.optString("requestNumber"),
            offerNumber = item.optString("offerNumber"),
            version = item.optInt("version"),
            approvalStatus = item.optString("approvalStatus"),
            status = item.optString("status"),
            pdfSizeBytes = item.optLong("pdfSizeBytes"),
            pdfSha256 = item.optString("pdfSha256"),
            validUntil = item.optString("validUntil"),
            decisionStatus = item.optString("decisionStatus"),
            decision = decision?.optString("decision") ?: "",
            decidedAtEpochMs = decision?.optLong("decidedAtEpochMs") ?: 0L,
            decisionReason = decision?.optString("reason") ?: "",
        )
    }

    /**
     * Checks the offer locally before any network call, then downloads the final PDF and accepts
     * it only if it matches the offer's recorded size and hash.
     */
    fun downloadFinalOfferPdf(session: Session, offer: RemoteOfferVersion): ByteArray {
        require(
            offer.shopId == session.shopId &&
                offer.approvalStatus == "APPROVED" &&
                offer.status == "PUBLISHED",
        ) { "Angebot ist nicht freigegeben oder gehört nicht zu diesem Betrieb." }
        // Accepts sizes from 8 bytes up to 100 MiB. The upper bound equals the cap download()
        // enforces while reading.
        require(offer.pdfSizeBytes in 8L..100L * 1024L * 1024L) {
            "Angebots-PDF hat eine unzulässige Dateigröße."
        }
        require(session.role != "CUSTOMER" || offer.customerId == session.customerId) {
            "Angebot gehört nicht zu diesem Kundenkonto."
        }
        val route = "/v1/shops/${path(offer.shopId)}/requests/${path(offer.requestId)}" +
            "/offers/${path(offer.offerNumber)}/versions/${offer.version}/pdf"
        // download() lowercases the header names, which is why the lookups below use lowercase
        // keys.
        val (bytes, headers) = download(route, session.token)
        val headerSize = headers["x-file-size"]?.toLongOrNull()
        val headerSha = headers["x-content-sha256"].orEmpty()
        // Body length, computed hash and the server's size/hash headers must all match the offer.
        val intact = bytes.size.toLong() == offer.pdfSizeBytes &&
            headerSize == offer.pdfSizeBytes &&
            sha256(bytes).equals(offer.pdfSha256, true) &&
            headerSha.equals(offer.pdfSha256, true)
        require(intact) { "Integritätsprüfung des finalen Angebots-PDF fehlgeschlagen." }
        // This read is always in bounds: intact already forced bytes.size to equal pdfSizeBytes,
        // and the size check above allows no value below 8.
        require(String(bytes, 0, 5, Charsets.US_ASCII) == "%PDF-") { "Ungültige PDF-Datei." }
        return bytes
    }

    /**
     * Sends a customer's decision on an offer version. It runs only against the local QA server
     * and only for the signed-in customer's own offer, and it checks the server's echo before
     * returning.
     */
    fun decide(session: Session, pending: PendingOfferDecision): Decision {
        require(decisionsEnabled) {
            "Angebotsentscheidungen sind nur in der QA-Testumgebung freigeschaltet."
        }
        require(session.role == "CUSTOMER" && pending.shopId == session.shopId &&
            pending.customerId == session.customerId) {
            "Die Entscheidung gehört nicht zum angemeldeten Kundenkonto."
        }
        require(pending.decision in setOf("ACCEPTED", "REJECTED", "REVISION_REQUESTED")) {
            "Unbekannte Entscheidung."
        }
        // A reason is allowed only with REJECTED or REVISION_REQUESTED (there it is the wish) and is
        // capped at 1000 characters. ACCEPTED must come with a blank reason.
        require(pending.reason.length <= 1_000 && (pending.decision != "ACCEPTED" || pending.reason.isBlank())) {
            "Eine Begründung ist nur bei einer Ablehnung möglich (höchstens 1000 Zeichen)."
        }
        // Example: "AN-K7-12" matches the offer-number pattern, with "K7" as the middle part and
        // "12" as the 2–4 digit tail. The hash must be 64 lowercase hex characters, so an
        // uppercase hash is refused here.
        require(
            Regex("AN-[A-Z0-9-]{1,60}-[0-9]{2,4}").matches(pending.offerNumber) &&
                pending.version in 1..9_999 &&
                Regex("[0-9a-f]{64}").matches(pending.pdfSha256) &&
                runCatching { UUID.fromString(pending.requestId) }.isSuccess &&
                UUID.fromString(pending.idempotencyKey).toString() == pending.idempotencyKey,
        ) { "Angebotsdaten für die Entscheidung sind ungültig." }
        val route = "/v1/shops/${path(pending.shopId)}/requests/${path(pending.requestId)}" +
            "/offers/${path(pending.offerNumber)}/versions/${pending.version}/decision"
        val body = JSONObject()
            .put("offerNumber", pending.offerNumber)
            .put("version", pending.version)
            .put("decision", pending.decision)
            .put("pdfSha256", pending.pdfSha256)
            .put("idempotencyKey", pending.idempotencyKey)
        // The reason is left out entirely, not sent empty, for ACCEPTED or when blank.
        if (pending.decision != "ACCEPTED" && pending.reason.isNotBlank()) {
            body.put("reason", pending.reason)
        }
        val a = send(route, "POST", body.toString(), session.token)
        // The decision counts only if the server echoes the same offer number, version and
        // decision, with a positive timestamp and a non-blank decisionId.
        val confirmed = a.optString("offerNumber") == pending.offerNumber &&
            a.optInt("version") == pending.version && a.optString("decision") == pending.decision &&
            a.optLong("decidedAtEpochMs") > 0L && a.optString("decisionId").isNotBlank()
        require(confirmed) { "Der Server hat die Entscheidung nicht vollständig bestätigt." }
        return Decision(a.optString("decisionId"), a.optString("decision"), a.optString("offerNumber"),
            a.optInt("version"), a.optLong("decidedAtEpochMs"), a.optString("reason"), a.optBoolean("replayed"))
    }

    /**
     * Creates a server request for a local order in three calls, which must come in this order:
     * create the request with its file manifest, upload each original, then mark it submitted. Any
     * failed check throws, and the submit step is then never sent.
     */
    fun submit(session: Session, order: LocalOrder): Submission {
        require(session.role == "CUSTOMER") {
            "Nur das angemeldete Kundenkonto darf Anfragen übertragen."
        }
        val addOns = order.addOns
        val quote = addOns.quote
        // Add-on-only orders on customer parts carry no CAD original.
        val cadFiles = if (addOns.customerParts && !addOns.isEmpty) {
            emptyList()
        } else {
            val file = File(order.localFilePath)
            require(file.isFile && file.length() > 0L &&
                file.extension.lowercase(Locale.ROOT) in setOf("step", "stp", "dxf")) {
                "Keine unterstützte STEP-/DXF-Originaldatei gefunden."
            }
            listOf(file)
        }
        // Each distinct drawing is uploaded once. Selections sharing a hash, compared
        // case-insensitively, are collapsed, and selections without a hash are skipped.
        val drawingFiles = addOns.selections
            .filter { it.drawingSha256.isNotBlank() }
            .distinctBy { it.drawingSha256.lowercase(Locale.ROOT) }
            .map { selection ->
            File(selection.drawingPath).also { file ->
                require(file.isFile && file.extension.equals("pdf", true)) {
                    "Die PDF-Zeichnung ${selection.drawingName} ist nicht mehr verfügbar."
                }
            }
            }
        // Every file is read and hashed once. The same bytes and hash go into the manifest, the
        // upload body and the upload check, so what is announced is what is sent.
        val originalFiles = (cadFiles + drawingFiles).map { file ->
            val bytes = file.readBytes()
            Triple(file, bytes, sha256(bytes))
        }
        // A quantity that is not a whole number, such as "abc" or "", becomes 0 and fails the
        // check below.
        val quantity = order.quantity.toIntOrNull() ?: 0
        require(quantity >= 1) { "Stückzahl fehlt." }
        require(addOns.isEmpty || quote != null) { "Die Zusatzbearbeitungen sind nicht kalkuliert." }
        // An order that already has a serverRequestId posts again under that id, and one without
        // gets a fresh random id. The UUID round trip puts the id in canonical form and throws if
        // it is not a UUID.
        val remoteRequestId = order.serverRequestId.ifBlank { UUID.randomUUID().toString() }
            .let { UUID.fromString(it).toString() }
        val payload = JSONObject()
            .put("requestId", remoteRequestId)
            .put("reference", order.reference)
            .put("material", order.material)
            .put("thicknessMm", order.thicknessMm)
            .put("quantity", quantity)
            .put("customerNote", order.customerNote)
            .put("files", JSONArray().also { files ->
                originalFiles.forEach { (file, bytes, sha) ->
                    files.put(JSONObject().put("fileName", file.name)
                        .put("sizeBytes", bytes.size).put("sha256", sha))
                }
            })
            .put("deliveryTier", order.deliveryTier.name)
            .put("handover", order.handover.name)
        // When the order has no requestNumber, its id is used only if it has the form "BS-" plus
        // five digits, such as "BS-00042". Otherwise the field is omitted.
        val requestNumber = order.requestNumber.ifBlank {
            order.id.takeIf { it.matches(Regex("^BS-[0-9]{5}$")) }.orEmpty()
        }
        if (requestNumber.isNotBlank()) payload.put("requestNumber", requestNumber)
        // The customer's way of sending (OrderFlow): a quote request, or a direct order with the
        // confirmation text the customer ticked, its amount and whether that price is binding.
        if (order.commerce.intent.isNotBlank()) payload.put("intent", order.commerce.intent)
        // Only the most recent DIRECT_ORDER confirmation is sent, together with the commerce
        // evidence, the commissioned gross amount and the binding flag.
        order.commerce.confirmations.lastOrNull { it.kind == "DIRECT_ORDER" }?.let { record ->
            payload.put("confirmed", true).put("evidence", order.commerce.evidence)
                .put("grossCents", order.commerce.commissionedGrossCents).put("priceBinding", order.commerce.commissionedPriceBinding)
                .put("confirmationTextId", record.textId).put("confirmationTextSha256", record.textSha256)
        }
        if (order.requestedDeliveryDate.isNotBlank()) {
            payload.put("requestedDeliveryDate", order.requestedDeliveryDate)
        }
        // The quote is never null here when add-ons exist, because of the require above
        // (addOns.isEmpty || quote != null). The null test only narrows the type.
        if (!addOns.isEmpty && quote != null) {
            // For customer parts the part data comes from AddOnPart.of(addOns, null). For other
            // orders it is built from the order's material, thickness and quantity plus the add-on
            // part dimensions.
            val part = if (addOns.customerParts) {
                AddOnPart.of(addOns, null)
            } else {
                AddOnPart(
                    order.material,
                    order.thicknessMm,
                    order.quantity,
                    addOns.partLengthMm,
                    addOns.partWidthMm,
                    addOns.partHeightMm,
                )
            }
            payload.put("addOns", AddOnCodec.requestPayload(addOns, part, quote))
        }
        val createRoute = "/v1/shops/${path(session.shopId)}/requests"
        // The create answer is not read. Only the upload and submit answers are checked.
        send(createRoute, "POST", payload.toString(), session.token)
        originalFiles.forEach { (file, bytes, sha) ->
            val uploadRoute = "$createRoute/${path(remoteRequestId)}/files"
            val upload = send(
                uploadRoute,
                "POST",
                null,
                session.token,
                bytes,
                mapOf(
                    "Content-Type" to "application/octet-stream",
                    "X-File-Name" to path(file.name),
                    "X-File-Size" to bytes.size.toString(),
                    "X-Content-SHA256" to sha,
                ),
            )
            // The server must report back the exact byte count and the same hash, compared
            // case-insensitively. A mismatch throws before the submit step.
            require(upload.optLong("sizeBytes") == bytes.size.toLong() &&
                upload.optString("sha256").equals(sha, true)) {
                "Serverintegrität der Originaldatei ${file.name} konnte nicht bestätigt werden."
            }
        }
        val submitted = send("$createRoute/${path(remoteRequestId)}/submit", "POST", "{}", session.token)
        require(submitted.optString("status") == "SUBMITTED") {
            "Server hat die Anfrage nicht als eingereicht bestätigt."
        }
        return Submission(remoteRequestId, submitted.optString("status"))
    }

    /**
     * Replaces the shop's add-on catalog with the local services. expectedVersion is the version
     * the caller last read.
     */
    fun publishAddOnCatalog(session: Session, local: AddOnCatalog, expectedVersion: Int, summary: String): Pair<Int, String> {
        val body = JSONObject().put("expectedVersion", expectedVersion).put("summary", summary)
            .put("services", JSONArray().also { array -> local.services.forEach { array.put(AddOnCodec.serviceToJson(it)) } })
        // The server refuses (409) when its version is no longer expectedVersion.
        val root = send("/v1/shops/${path(session.shopId)}/addon-catalog", "PUT", body.toString(), session.token)
        // The publish counts only if the answer names this shop, a version above expectedVersion
        // and a non-blank fingerprint. The new version and fingerprint are returned for the caller
        // to keep.
        require(root.optString("shopId") == session.shopId && root.optInt("version") > expectedVersion &&
            root.optString("fingerprint").isNotBlank()) { "Der Server hat die Veröffentlichung nicht bestätigt." }
        return root.optInt("version") to root.optString("fingerprint")
    }

    /** Public; a missing or non-positive limit reads as null. */
    fun loadCapabilities(): Capabilities {
        // No token is sent, so this works before login.
        val root = send("/v1/capabilities", "GET")
        return Capabilities(
            root.optLong("maxFileBytes").takeIf { it > 0L },
            root.optLong("maxDrawingBytes").takeIf { it > 0L },
        )
    }

    /** Downloads every original of [request]; each must match the size and hash the server lists. */
    fun downloadCustomerRequestFiles(session: Session, request: ReceivedRequest): ReceivedRequest {
        // Files are listed and then downloaded one after another, each held fully in memory. The
        // first mismatch throws, and no partial list is returned.
        val route = "/v1/shops/${path(session.shopId)}/requests/${path(request.requestId)}/files"
        val listed = send(route, "GET", token = session.token).optJSONArray("files") ?: JSONArray()
        val files = (0 until listed.length()).mapNotNull { listed.optJSONObject(it) }.map { item ->
            val file = ReceivedFile(item.optString("fileId"), item.optString("fileName"),
                item.optLong("sizeBytes"), item.optString("sha256"))
            val (bytes, headers) = download("$route/${path(file.fileId)}", session.token)
            // Three checks must agree: the body length, the locally computed hash, and the hash
            // header the server sends with the download.
            require(bytes.size.toLong() == file.sizeBytes && sha256(bytes).equals(file.sha256, true) &&
                headers["x-content-sha256"].orEmpty().equals(file.sha256, true)) {
                "Integritätsprüfung der Originaldatei ${file.name} fehlgeschlagen."
            }
            ReceivedFile(file.fileId, file.name, file.sizeBytes, file.sha256, bytes)
        }
        // Returns a copy with the files filled in; the passed request is left unchanged.
        return request.copy(files = files)
    }

    /**
     * Lists the shared office draft revisions for one request, keeping only entries whose
     * requestId matches the one asked for.
     */
    fun getOfficeOfferDrafts(session: Session, requestId: String): List<RemoteOfferDraft> {
        val root = send(
            "/v1/shops/${path(session.shopId)}/requests/${path(requestId)}/offer-drafts", "GET", token = session.token,
        )
        val array = root.optJSONArray("drafts") ?: JSONArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map(::draftOf)
            .filter { it.requestId == requestId }
    }

    /** Saves the order's current offer work as the request's next draft revision. */
    fun saveOfficeOfferDraft(session: Session, order: LocalOrder): RemoteOfferDraft {
        // Customer sessions are refused, and so are orders never sent to the server, because the
        // route needs serverRequestId.
        require(session.role != "CUSTOMER" && order.serverRequestId.isNotBlank()) {
            "Nur der Betrieb speichert Angebotsentwürfe zu einer Serveranfrage."
        }
        // The draft points at the highest local offer version. An order without offer versions
        // sends an empty offer number and version 0.
        val latest = order.offerVersions.maxByOrNull { it.version }
        val body = JSONObject()
            .put("offerNumber", latest?.offerNumber.orEmpty())
            .put("version", latest?.version ?: 0)
            .put("grossCents", order.grossCents)
            .put("note", order.shopReply)
        val root = send(
            "/v1/shops/${path(session.shopId)}/requests/${path(order.serverRequestId)}/offer-drafts", "POST",
            body.toString(), session.token,
        )
        // The returned draft is read from the server's answer, including the revision number,
        // author and time the server reports.
        return draftOf(root)
    }

    /**
     * The note is read with jsonText, so a JSON null note becomes "" and not the text "null".
     */
    private fun draftOf(item: JSONObject) = RemoteOfferDraft(
        item.optString("requestId"), item.optInt("revision"), item.optString("offerNumber"), item.optInt("version"),
        item.optLong("grossCents"), item.jsonText("note"), item.optString("savedBy"), item.optLong("savedAtEpochMs"),
    )

    /**
     * Publishes an approved offer version to the customer. The server renders the final PDF
     * (marked SERVER_FINAL_OFFER) from these figures; the answer is the published version.
     */
    fun publishFinalOffer(session: Session, order: LocalOrder, version: QuoteOfferVersion, validUntil: String): RemoteOfferVersion {
        // Only office roles may publish, only an APPROVED version, and only for an order that has
        // a server request.
        require(session.role != "CUSTOMER" && version.approvalStatus == "APPROVED" && order.serverRequestId.isNotBlank()) {
            "Nur ein freigegebenes Angebot zu einer Serveranfrage kann übertragen werden."
        }
        // The net, VAT and gross amounts all come from the version's calculation evidence, not
        // from the order's own gross figure.
        val evidence = version.calculationEvidence
        val body = JSONObject()
            .put("offerNumber", version.offerNumber)
            .put("version", version.version)
            .put("requestNumber", order.requestNumber.ifBlank { order.id })
            .put("validUntil", validUntil)
            .put("reference", order.reference)
            .put("material", order.material)
            .put("thicknessMm", order.thicknessMm)
            .put("quantity", order.quantity)
            .put("netCents", evidence.netCents)
            .put("vatCents", evidence.vatCents)
            .put("grossCents", evidence.grossCents)
            .put("approvedBy", version.approvedBy)
            .put("revisionNote", version.revisionNote)
        val root = send(
            "/v1/shops/${path(session.shopId)}/requests/${path(order.serverRequestId)}/offers", "POST",
            body.toString(), session.token,
        )
        // The answer is parsed like a listed offer and must name the same offer number and
        // version, status PUBLISHED and this shop.
        val published = offerOf(root)
        require(published.offerNumber == version.offerNumber && published.version == version.version &&
            published.status == "PUBLISHED" && published.shopId == session.shopId) {
            "Der Server hat die Veröffentlichung nicht bestätigt."
        }
        return published
    }

    /**
     * Sends [steps] (OrderSync.steps) one after another, each against the server version the last
     * answer named, and returns the server's order state after the last one.
     */
    fun pushOrderSteps(session: Session, order: LocalOrder, steps: List<OrderSync.Step>): OrderSync.ServerOrder {
        // Applies each step's fields, adds the expected version, and moves on only once the server
        // has answered the previous step.
        require(order.serverRequestId.isNotBlank() && steps.isNotEmpty()) { "Keine Auftragsschritte für den Server." }
        val route = "/v1/shops/${path(session.shopId)}/requests/${path(order.serverRequestId)}/order"
        var state: OrderSync.ServerOrder? = null
        steps.forEach { step ->
            val body = JSONObject(step.fields).put("expectedVersion", state?.version ?: order.commerce.serverVersion)
            // A refusal throws mid-loop; steps the server already accepted are not rolled back
            // here.
            state = serverOrderOf(send("$route/${path(step.action)}", "POST", body.toString(), session.token))
        }
        // state cannot be null here, because the require above guarantees at least one step and
        // every step assigns it.
        return state!!
    }

    /**
     * Keeps only accounts whose shopId matches the session's, whatever else the server returns.
     */
    fun listManagedUsers(session: Session): List<ManagedAccount> {
        val root = send("/v1/shops/${path(session.shopId)}/users", "GET", token = session.token)
        val array = root.optJSONArray("users") ?: JSONArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map(::accountOf)
            .filter { it.shopId == session.shopId }
    }

    /**
     * The email is trimmed and the role is sent as given.
     */
    fun inviteManagedUser(session: Session, email: String, role: String): Invitation {
        val root = send(
            "/v1/shops/${path(session.shopId)}/invitations", "POST",
            JSONObject().put("email", email.trim()).put("role", role).toString(), session.token,
        )
        return Invitation(root.optString("invitationId"), root.optString("email"), root.optString("role"),
            root.optString("expiresAt"))
    }

    /**
     * Username, email and display name are trimmed and the role is not. The result is the account
     * as the server returns it after the update.
     */
    fun updateManagedUser(
        session: Session, userId: String, username: String, email: String, displayName: String, role: String,
    ): ManagedAccount {
        val body = JSONObject().put("username", username.trim()).put("email", email.trim())
            .put("displayName", displayName.trim()).put("role", role)
        return accountOf(send("/v1/shops/${path(session.shopId)}/users/${path(userId)}", "PUT", body.toString(), session.token))
    }

    /**
     * The answer body is ignored; only a non-2xx status makes this fail.
     */
    fun setManagedUserStatus(session: Session, userId: String, active: Boolean) {
        send("/v1/shops/${path(session.shopId)}/users/${path(userId)}/status", "POST",
            JSONObject().put("active", active).toString(), session.token)
    }

    /**
     * Like the status call, this succeeds silently unless the server refuses.
     */
    fun deleteManagedUser(session: Session, userId: String) {
        send("/v1/shops/${path(session.shopId)}/users/${path(userId)}", "DELETE", token = session.token)
    }

    /** No session: the server mails a reset link if the address belongs to an account. */
    fun requestManagedPasswordReset(email: String) {
        // Sent without a token, like loadCapabilities().
        send("/v1/auth/password-reset", "POST", JSONObject().put("email", email.trim()).toString())
    }

    /** No session: redeems the invitation token from the mailed link with the chosen login. */
    fun acceptInvitation(token: String, newLogin: String, newPin: String) {
        require(token.isNotBlank() && newLogin.isNotBlank() && newPin.isNotBlank()) {
            "Einladungslink, Benutzername und Passwort werden benötigt."
        }
        // A pasted link is accepted as well as the bare token.
        val bare = token.trim().substringAfterLast("token=")
        send("/v1/invitations/accept", "POST",
            JSONObject().put("token", bare).put("username", newLogin.trim()).put("password", newPin).toString())
    }

    /**
     * customerId and displayName use jsonText so that a JSON null becomes "". The other fields use
     * optString.
     */
    private fun accountOf(item: JSONObject) = ManagedAccount(
        item.optString("userId"), item.optString("shopId"), item.jsonText("customerId"), item.optString("username"),
        item.optString("email"), item.jsonText("displayName"), item.optString("role"), item.optBoolean("active"),
    )

    /**
     * Opens a connection for one request under the base address. Setting the method, timeouts and
     * headers here keeps send() and download() the same.
     */
    private fun connection(route: String, method: String, token: String?): HttpURLConnection {
        // base always has the path "/", so the route, stripped of its leading slash, resolves
        // directly under the server root.
        val uri = base.resolve(route.trimStart('/'))
        return (uri.toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            // A 3xx reply is not followed. It reaches send()/download() as a non-2xx status and is
            // thrown as a ServerRefusal.
            instanceFollowRedirects = false
            // Responses are never served from a cache, so every answer below comes from the
            // server.
            useCaches = false
            setRequestProperty("Accept", "application/json")
            // Calls without a token, such as login, capabilities, password reset and invitation
            // acceptance, go out with no Authorization header.
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
    }

    /**
     * The single JSON exchange used by every call except the two file downloads. bytes, when
     * given, is sent raw in place of body, and headers are extra request headers applied before
     * anything is written.
     */
    private fun send(
        route: String,
        method: String,
        body: String? = null,
        token: String? = null,
        bytes: ByteArray? = null,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        val c = connection(route, method, token)
        try {
            headers.forEach { (key, value) -> c.setRequestProperty(key, value) }
            // Raw bytes win over the text body. With neither, a plain request without a body is
            // sent, as for GET and DELETE.
            val payload = bytes ?: body?.toByteArray(Charsets.UTF_8)
            if (payload != null) {
                // The JSON content type is set only for text bodies; raw uploads bring their own
                // Content-Type in headers.
                if (bytes == null) c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.doOutput = true
                // Fixed-length streaming sends the exact byte count as Content-Length instead of
                // buffering or chunking the body.
                c.setFixedLengthStreamingMode(payload.size)
                c.outputStream.use { it.write(payload) }
            }
            // Reading responseCode is what carries out the request and waits for the reply.
            val status = c.responseCode
            // errorStream can be null for some error replies, in which case text stays "".
            val text = (if (status in 200..299) c.inputStream else c.errorStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            if (status !in 200..299) {
                val code = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                // Only the JSON "error" field, cut to 80 characters, is carried in the ServerRefusal.
                // A non-JSON body gives an empty code.
                throw ServerRefusal(status, code.take(80))
            }
            // An empty 2xx body becomes an empty object, so callers reading optional fields get ""
            // or 0 instead of an exception.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            c.disconnect()
        }
    }

    /**
     * Fetches a binary body with the response headers and applies the same refusal handling as
     * send() to non-2xx replies.
     */
    private fun download(route: String, token: String?): Pair<ByteArray, Map<String, String>> {
        val c = connection(route, "GET", token)
        try {
            val status = c.responseCode
            if (status !in 200..299) {
                val text = c.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
                val code = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                throw ServerRefusal(status, code.take(80))
            }
            val bytes = c.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // The read stops with an IOException once more than 100 MiB have arrived, so a
                    // larger body is never fully held in memory.
                    if (total > 100L * 1024L * 1024L) throw IOException("Antwort zu groß.")
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // HttpURLConnection lists the status line under a null key, which is dropped. Names
            // are lowercased and only the first value of each header is kept.
            val headers = c.headerFields
                .filterKeys { it != null }
                .mapKeys { (key, _) -> key.lowercase(Locale.ROOT) }
                .mapValues { (_, values) -> values.firstOrNull().orEmpty() }
            return bytes to headers
        } finally {
            c.disconnect()
        }
    }

    companion object {
        /**
         * Used by parse() to allow plain http and by decisionsEnabled to turn on decisions. Any
         * host outside this set must use https.
         */
        val LOOPBACK = setOf("127.0.0.1", "localhost", "10.0.2.2")
        /**
         * The same six labels requestStatusLabel() can return, in the order of its branches.
         */
        val REQUEST_STATUS_TEXTS = listOf(
            "Angebot liegt vor", "Wird übertragen", "Beim Betrieb eingegangen",
            "Vom Büro übernommen", "In technischer Prüfung", "Status wird aktualisiert",
        )

        // Accepts https, or plain http to a loopback host only; no credentials, query, fragment or path.
        fun parse(raw: String): URI? {
            // A string that is not a valid URI, or one without a host, gives null instead of an
            // exception.
            val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return null
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null
            val supported = uri.scheme == "https" || (uri.scheme == "http" && host in LOOPBACK)
            // Port -1 means no port was given and is allowed. Port 0 and ports above 65535 are
            // refused, as is any path other than empty or "/".
            if (!supported || uri.rawUserInfo != null || uri.query != null ||
                uri.fragment != null || uri.path !in setOf("", "/") || uri.port == 0 || uri.port > 65535
            )
                return null
            // The URI is rebuilt with the lowercased host and the root path, so every route
            // resolves the same way; for example, a localhost address with no path gets the path
            // "/".
            return URI(uri.scheme, null, host, uri.port, "/", null, null)
        }

        /** The server's order state, keyed as OrderSync.ServerOrder names its fields. */
        fun serverOrderOf(o: JSONObject) = OrderSync.ServerOrder(
            version = o.optInt("version"),
            stage = o.optString("stage"),
            intent = o.jsonText("intent"),
            commissionedAt = o.optLong("commissionedAt"),
            channel = o.jsonText("channel"),
            commissionedBy = o.jsonText("commissionedBy"),
            evidence = o.jsonText("evidence"),
            commissionedGrossCents = o.optLong("commissionedGrossCents"),
            commissionedPriceBinding = o.optBoolean("commissionedPriceBinding"),
            technicalRelease = o.optBoolean("technicalRelease"),
            releasedGrossCents = o.optLong("releasedGrossCents"),
            approvedPriceCents = o.optLong("approvedPriceCents"),
            priceApprovalEvidence = o.jsonText("priceApprovalEvidence"),
            offerDecision = o.jsonText("offerDecision"),
            offerDecisionRef = o.jsonText("offerDecisionRef"),
            production = o.optString("production", "NONE"),
            cancelledAt = o.optLong("cancelledAt"),
            cancelReason = o.jsonText("cancelReason"),
            // The log entries use the commerce codec's keys (at, actor, event, from, to, note).
            log = OrderFlowCodec.fromJson(o).log,
        )

        /**
         * Produces 64 lowercase hex characters, two per byte; a byte of -1 formats as "ff". The
         * comparisons in this class ignore case.
         */
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * Encodes one route segment. URLEncoder turns spaces into "+", so those are replaced: "a
         * b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
         */
        private fun path(value: String): String =
            URLEncoder.encode(value, "UTF-8").replace("+", "%20")

        /**
         * An existing offer takes priority over any status. SUBMITTED and REQUESTED share one
         * label, and unknown statuses get the last one.
         */
        fun requestStatusLabel(status: String, hasOffer: Boolean): String = when {
            hasOffer -> "Angebot liegt vor"
            status == "DRAFT" -> "Wird übertragen"
            status == "SUBMITTED" || status == "REQUESTED" -> "Beim Betrieb eingegangen"
            status == "RECEIVED" -> "Vom Büro übernommen"
            status == "IN_REVIEW" -> "In technischer Prüfung"
            else -> "Status wird aktualisiert"
        }

        /**
         * Matches the enum name exactly and case-sensitively, returning null for an unknown or
         * empty value.
         */
        fun tierOf(value: String): DeliveryTier? =
            DeliveryTier.entries.firstOrNull { it.name == value }

        fun handoverOf(value: String): Handover = Handover.of(value)
    }
}

/** A missing or JSON null value reads as an empty string, never the literal "null". */
fun JSONObject.jsonText(name: String): String =
    if (isNull(name)) "" else optString(name)
