/*
 * Accepts draft and final offer PDFs only after checking them against PDFBox custom metadata marks
 * or text markers, and ties each one to a request and offer number. It then writes the bytes under
 * one fixed subfolder of a data root and returns a relative path. saveDraft and saveFinal validate
 * the bytes and then both call store, which builds the file name from the sanitized order id, a
 * 12-character order hash, an optional offer segment and the content digest. resolve reverses
 * this: it checks the path shape and the order prefix, then re-reads the file and repeats the
 * binding checks. The object keeps no mutable state.
 */
package com.selnotra.app.data

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper

/**
 * Persists draft and final offer PDFs inside the app data directory.
 * File names are derived only from the order id, the optional offer number and
 * the SHA-256 of the bytes; the path returned is app-relative and is never
 * accepted as a client-controlled file name.
 */
object OfferPdfStorage {
    /**
     * This name is both the on-disk folder and the only accepted first segment of a path passed to
     * resolve.
     */
    private const val DIRECTORY = "offer-pdfs"

    fun saveDraft(
        dataRoot: File,
        orderId: String,
        bytes: ByteArray,
        requestNumber: String = orderId,
    ): String {
        require(orderId.isNotBlank()) { "Auftrags-ID fehlt" }
        // The input must be at least 8 bytes long and start with the ASCII header "%PDF-";
        // anything else fails with IllegalArgumentException.
        require(bytes.size >= 8 && String(bytes.copyOfRange(0, 5), Charsets.US_ASCII) == "%PDF-") { "Ungültige PDF-Datei" }
        // ISO-8859-1 maps each byte to exactly one char, so the contains checks below search the
        // raw file bytes rather than extracted text, and they are case-sensitive.
        val pdfText = String(bytes, Charsets.ISO_8859_1)
        val metadata = marks(bytes)
        // The metadata mark alone is enough; without it, both phrases must occur literally
        // somewhere in the bytes.
        val unmistakableDraft = metadata["SelnoTraDocument"] == "DRAFT_OFFER" ||
            (pdfText.contains("ANGEBOTSENTWURF") && pdfText.contains("UNVERBINDLICH"))
        require(unmistakableDraft) { "Nur unverbindliche Angebotsentwürfe können hier verknüpft werden" }
        // requestNumber defaults to orderId, so when it is omitted the order id itself must appear
        // in the metadata or the raw bytes.
        require(
            requestNumber.isNotBlank() &&
                (metadata["SelnoTraRequest"] == requestNumber || pdfText.contains(requestNumber))
        ) { "PDF enthält nicht die zugehörige Vorgangsnummer" }
        // An empty offer number makes store leave out the offer segment of the name.
        return store(dataRoot, orderId, offerNumber = "", bytes)
    }

    /**
     * The pattern is slug, 12 hex characters of order scope, an optional offer segment, then a
     * 64-hex digest. For example, "A_1-<12 hex>-<64 hex>.pdf" and "A_1-<12 hex>-OF-9-<64 hex>.pdf"
     * both match.
     */
    private val storedName =
        Regex("""[A-Za-z0-9_-]{1,80}-[a-f0-9]{12}-(?:[A-Za-z0-9_-]{1,80}-)?[a-f0-9]{64}\.pdf""")

    /**
     * Store a final-offer PDF. It must be marked as a final offer in its
     * metadata or carry an approval phrase in its extracted text, and it must
     * name both the request and the offer number.
     */
    fun saveFinal(
        dataRoot: File,
        orderId: String,
        requestNumber: String,
        offerNumber: String,
        bytes: ByteArray,
    ): String {
        require(orderId.isNotBlank() && requestNumber.isNotBlank() && offerNumber.isNotBlank()) {
            "Auftrags- oder Angebotsnummer fehlt"
        }
        require(bytes.size >= 8 && String(bytes.copyOfRange(0, 5), Charsets.US_ASCII) == "%PDF-") {
            "Ungültige PDF-Datei"
        }
        // finalPdfText throws on encrypted files or page counts outside 1..100, and it returns
        // uppercased text. That is why both numbers are uppercased before they are compared below.
        val text = finalPdfText(bytes)
        val metadata = marks(bytes)
        val unmistakableFinal = metadata["SelnoTraDocument"] in setOf("FINAL_OFFER", "SERVER_FINAL_OFFER") ||
            isFinalOffer(text)
        require(unmistakableFinal) { "Nur fachlich freigegebene finale Angebots-PDFs können gespeichert werden" }
        // Either both metadata values match exactly, or both numbers appear in the extracted text;
        // a mix of the two sources is not accepted.
        val bothNumbersBound =
            (metadata["SelnoTraRequest"] == requestNumber && metadata["SelnoTraOffer"] == offerNumber) ||
                (
                    text.contains(requestNumber.uppercase()) &&
                        text.contains(offerNumber.uppercase())
                    )
        require(bothNumbersBound) { "PDF enthält nicht beide Vorgangs- und Angebotsnummern" }
        return store(dataRoot, orderId, offerNumber, bytes)
    }

    private fun store(dataRoot: File, orderId: String, offerNumber: String, bytes: ByteArray): String {
        val root = dataRoot.canonicalFile
        // canonicalFile resolves symlinks, so the check below rejects an offer-pdfs entry that
        // points outside the root.
        val dir = File(root, DIRECTORY).also { Files.createDirectories(it.toPath()) }.canonicalFile
        require(dir.parentFile == root) { "PDF-Speicherordner liegt außerhalb des App-Datenspeichers" }
        // Every character outside [A-Za-z0-9_-] becomes "_". For example, "A/7 x" becomes "A_7_x",
        // and the result is cut to 80 characters to fit the regex.
        val slug = orderId.replace(Regex("[^A-Za-z0-9_-]"), "_").take(80).ifBlank { "order" }
        // Different ids can share a slug, such as "A/1" and "A:1", which both give "A_1". The
        // first 12 hex characters of their SHA-256 still tell them apart.
        val orderScope = sha256(orderId.toByteArray(Charsets.UTF_8)).take(12)
        val digest = sha256(bytes)
        val optionalOffer = offerNumber.replace(Regex("[^A-Za-z0-9_-]"), "_").take(80)
        val fileName = if (optionalOffer.isBlank()) {
            "$slug-$orderScope-$digest.pdf"
        } else {
            "$slug-$orderScope-$optionalOffer-$digest.pdf"
        }
        require(storedName.matches(fileName)) { "Ungültiger interner PDF-Dateiname" }
        val target = File(dir, fileName)
        require(target.canonicalFile.parentFile == dir) { "PDF-Ziel liegt außerhalb des App-Speicherordners" }
        // The digest is part of the name, so saving identical bytes again is a no-op, while
        // different content under the same name is rejected.
        if (target.exists()) {
            require(target.isFile && target.readBytes().contentEquals(bytes)) {
                "Vorhandene PDF-Datei stimmt nicht mit dem Inhalt überein"
            }
        } else {
            // The temporary file sits in the target folder so the move can be atomic. Its ".part"
            // suffix never matches storedName, so resolve cannot return a half-written file.
            val temporary = Files.createTempFile(dir.toPath(), ".offer-", ".part")
            try {
                Files.write(temporary, bytes)
                try {
                    Files.move(temporary, target.toPath(), StandardCopyOption.ATOMIC_MOVE)
                } catch (_: AtomicMoveNotSupportedException) {
                    // This fallback move has no REPLACE_EXISTING, so it throws if the target
                    // appeared in the meantime, and the exception reaches the caller.
                    Files.move(temporary, target.toPath())
                }
            } finally {
                // After a successful move the temporary file is gone and this does nothing; after
                // a failure it removes the partial file.
                Files.deleteIfExists(temporary)
            }
        }
        // This is the exact relative form that resolve accepts.
        return "$DIRECTORY/$fileName"
    }

    /**
     * Resolve a previously stored offer PDF only when its embedded metadata,
     * or failing that its text, ties it to the selected request or internal
     * order id (and to the offer number, if one is given).
     */
    fun resolve(
        dataRoot: File,
        orderId: String,
        relativePath: String,
        offerNumber: String = "",
        requestNumber: String = orderId,
    ): File? = runCatching {
        // Any exception in this block, from IO, PDFBox or a require inside finalPdfText, becomes
        // null through getOrNull.
        if (orderId.isBlank() || "\\" in relativePath) return@runCatching null
        val parts = relativePath.split('/')
        if (parts.size != 2 || parts[0] != DIRECTORY || !storedName.matches(parts[1])) return@runCatching null
        val slug = orderId.replace(Regex("[^A-Za-z0-9_-]"), "_").take(80).ifBlank { "order" }
        val orderScope = sha256(orderId.toByteArray(Charsets.UTF_8)).take(12)
        // This prefix check ensures the stored name was built from this same orderId, so a path
        // saved for another order is refused.
        if (!parts[1].startsWith("$slug-$orderScope-")) return@runCatching null
        val root = dataRoot.canonicalFile
        val dir = File(root, DIRECTORY).canonicalFile
        if (dir.parentFile != root) return@runCatching null
        val file = File(dir, parts[1]).canonicalFile
        if (file.parentFile != dir || !file.isFile || !file.canRead()) return@runCatching null
        val bytes = file.readBytes()
        if (bytes.size < 8 || String(bytes.copyOfRange(0, 5), Charsets.US_ASCII) != "%PDF-") {
            return@runCatching null
        }
        val metadata = marks(bytes)
        // If any mark is present, the text is ignored completely, and an unknown document type
        // yields null.
        if (metadata.isNotEmpty()) {
            when (metadata["SelnoTraDocument"]) {
                "DRAFT_OFFER" -> {
                    // A draft passes if its request mark equals the request number, or if either
                    // mark equals the order id.
                    val boundToRequest =
                        (requestNumber.isNotBlank() && metadata["SelnoTraRequest"] == requestNumber) ||
                            metadata["SelnoTraRequest"] == orderId ||
                            metadata["SelnoTraOffer"] == orderId
                    if (boundToRequest) file else null
                }

                "FINAL_OFFER", "SERVER_FINAL_OFFER" -> {
                    // A final offer needs an exact request match; its offer mark is compared only
                    // when an offer number is given.
                    if (requestNumber.isBlank() || metadata["SelnoTraRequest"] != requestNumber) {
                        null
                    } else if (offerNumber.isNotBlank() && metadata["SelnoTraOffer"] != offerNumber) {
                        null
                    } else {
                        file
                    }
                }

                else -> null
            }
        } else {
            // With an offer number, the code uses normalized uppercase extracted text and
            // uppercases the keys to match. Without one, it searches the raw bytes
            // case-sensitively, so the keys stay as given.
            val text = if (offerNumber.isNotBlank()) {
                finalPdfText(bytes)
            } else {
                String(bytes, Charsets.ISO_8859_1)
            }
            val draft = text.contains("ANGEBOTSENTWURF") && text.contains("UNVERBINDLICH")
            val final = isFinalOffer(text)
            val requestKey = if (offerNumber.isNotBlank()) requestNumber.uppercase() else requestNumber
            val orderKey = if (offerNumber.isNotBlank()) orderId.uppercase() else orderId
            val offerKey = offerNumber.uppercase()
            val boundToRequest = requestNumber.isNotBlank() && text.contains(requestKey)
            // The draft branch is tested first; isFinalOffer excludes "ANGEBOTSENTWURF", so a text
            // cannot count as both draft and final.
            val compatiblyBound = when {
                draft -> boundToRequest || text.contains(orderKey)
                final -> boundToRequest
                else -> false
            }
            if (!compatiblyBound || (offerNumber.isNotBlank() && !text.contains(offerKey))) {
                null
            } else {
                file
            }
        }
    }.getOrNull()

    /**
     * For example, "ANGEBOT ... VERBINDLICH FREIGEGEBEN" passes, but the same text also containing
     * "NICHT FREIGEGEBEN" fails.
     */
    private fun isFinalOffer(text: String): Boolean = text.contains("ANGEBOT") &&
        !text.contains("ANGEBOTSENTWURF") &&
        !text.contains("NICHT FREIGEGEBEN") &&
        (text.contains("VERBINDLICH FREIGEGEBEN") || text.contains(SERVER_APPROVAL_MARK))

    private const val SERVER_APPROVAL_MARK =
        "DURCH EINE BERECHTIGTE MITARBEITERIN ODER EINEN BERECHTIGTEN MITARBEITER FREIGEGEBEN"

    /**
     * Only the three known keys that are present are returned. A PDF that cannot be loaded gives
     * an empty map, which sends resolve down its text-based branch.
     */
    fun marks(bytes: ByteArray): Map<String, String> = runCatching {
        PDDocument.load(bytes).use { document ->
            val info = document.documentInformation
            listOf("SelnoTraDocument", "SelnoTraRequest", "SelnoTraOffer")
                .mapNotNull { key -> info.getCustomMetadataValue(key)?.let { key to it } }
                .toMap()
        }
    }.getOrDefault(emptyMap())

    /** Bounded local PDF text extraction; rejects encrypted documents and page counts outside 1..100. */
    private fun finalPdfText(bytes: ByteArray): String {
        require(bytes.size >= 8 && String(bytes.copyOfRange(0, 5), Charsets.US_ASCII) == "%PDF-") { "Ungültige PDF-Datei" }
        val text = PDDocument.load(bytes).use { document ->
            require(!document.isEncrypted && document.numberOfPages in 1..100) {
                "PDF ist verschlüsselt oder enthält eine unzulässige Seitenanzahl"
            }
            PDFTextStripper().getText(document)
        }
        // Collapsing whitespace lets multi-word phrases match across line breaks in the extracted
        // text.
        return text.replace(Regex("\\s+"), " ").uppercase()
    }

    /**
     * Each byte becomes two lowercase hex characters, giving 64 characters that fit the
     * [a-f0-9]{64} part of storedName.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }
}
