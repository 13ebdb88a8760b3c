package com.selnotra.app.data

import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.LicenseCheck
import com.selnotra.app.domain.PricingRules
import com.selnotra.app.domain.UserMode
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Wiederherstellung einer Sicherung: Dateiklassifizierung, Rechteprüfung,
 * Übersicht vor dem Überschreiben und Vorprüfung der Konten.
 */
object ShopPackRestore {

    const val NOT_ALLOWED = "Sicherungen darf nur Technik nach PIN-Eingabe wiederherstellen."
    const val LEGACY_REFUSED =
        "Unversiegelte Sicherung: Herkunft und Inhalt lassen sich nicht prüfen, " +
            "sie wird abgelehnt. Bitte auf dem Ursprungsgerät mit dieser Version und " +
            "einem Sicherungspasswort neu speichern."
    const val GENERAL_IMPORT_BLOCKED =
        "Diese Datei ist eine SelnoTra-Sicherung. Sie wird über „Datei öffnen“ nicht " +
            "eingespielt. Wiederherstellen nur unter Technik → Einstellungen → Sicherung " +
            "→ „Sicherung laden“."

    enum class FileKind { NONE, LEGACY_UNSEALED, SEALED }

    /** Dateikind-Marker der Sicherungsformate. */
    private val legacyKind = Regex(
        "\"kind\"\\s*:\\s*\"${Regex.escape("selnotra.shop-pack")}\"",
    )
    private val sealedKind = Regex(
        "\"kind\"\\s*:\\s*\"${Regex.escape("selnotra.shop-pack.sealed")}\"",
    )

    /**
     * Erkennt anhand von Inhalt, Dateiname und MIME-Typ, ob der Text eine
     * Sicherung ist und ob sie versiegelt ist.
     */
    fun classify(name: String, mime: String, text: String): FileKind = when {
        // Content markers take precedence. The name and MIME check below can only give
        // LEGACY_UNSEALED, so it never overrides a sealed marker found in the text.
        sealedKind.containsMatchIn(text) -> FileKind.SEALED
        legacyKind.containsMatchIn(text) -> FileKind.LEGACY_UNSEALED
        // A file recognised only by name or MIME type still counts as a backup. It is then blocked
        // in the general import and refused by prepare.
        ShopPack.looksLike(name, mime, text) -> FileKind.LEGACY_UNSEALED
        else -> FileKind.NONE
    }

    /**
     * Klassifiziert eine Datei. Beginnt sie mit einem JSON-Objekt und liegt
     * sie innerhalb von [maxBytes], wird sie vollständig gelesen und am Feld
     * `kind` erkannt; sonst entscheidet [classify] über den Dateianfang.
     */
    fun classifyFile(
        file: File,
        name: String,
        mime: String,
        maxBytes: Long = 256L * 1024 * 1024,
    ): FileKind {
        // If the read fails, head is empty. The check then falls through to classify with an empty
        // text, so only name and MIME can still mark it as a backup.
        val head = runCatching { ShopPack.readPrefix(file, 4096) }.getOrDefault("")
        // Only files that start with an object and are within the limit are parsed in full.
        // Anything else is judged by the first 4096 characters.
        return if (head.trimStart().startsWith("{") && file.length() <= maxBytes) {
            // Vollständig lesen nur bei JSON-Objekten innerhalb der Größengrenze.
            val kind = runCatching {
                // Invalid JSON or a missing field gives "". The result then falls back to marker
                // matching on the prefix.
                JSONObject(file.readText(Charsets.UTF_8)).optString("kind")
            }.getOrDefault("")
            when (kind) {
                "selnotra.shop-pack.sealed" -> FileKind.SEALED
                "selnotra.shop-pack" -> FileKind.LEGACY_UNSEALED
                else -> classify(name, mime, runCatching { ShopPack.readPrefix(file) }.getOrDefault(head))
            }
        } else {
            classify(name, mime, head)
        }
    }

    /** Hinweis für den allgemeinen Datei-öffnen-Weg; `null`, wenn es keine Sicherung ist. */
    fun generalImportMessage(kind: FileKind): String? =
        if (kind == FileKind.NONE) null else GENERAL_IMPORT_BLOCKED

    /** Liest eine Sicherungsdatei (>0, ≤ [maxBytes] Bytes) als UTF-8-Text. */
    fun readFile(file: File, maxBytes: Long = ShopPackSeal.MAX_FILE_BYTES): Result<String> =
        runCatching {
            require(file.isFile) { "Sicherungsdatei nicht gefunden." }
            val len = file.length()
            // Empty files are refused. This limit (64 MiB) is lower than the one in classifyFile
            // (256 MiB), so a file can be classified SEALED and still fail here.
            require(len in 1..maxBytes) { TOO_LARGE }
            file.readText(Charsets.UTF_8)
        }

    const val TOO_LARGE = "Die Sicherungsdatei ist zu groß."

    /** Darf gerade jetzt eine Sicherung eingespielt werden? Nur Technik mit entsperrter PIN, armiert. */
    fun mayRestore(mode: UserMode, internalsUnlocked: Boolean, armed: Boolean): Boolean =
        mode.isTechnik && internalsUnlocked && armed

    /** Was eine Sicherung enthält — vor dem Überschreiben in Zahlen. */
    data class Summary(
        val customers: Int,
        val employees: Int,
        val owners: Int,
        val machines: Int,
        val tools: Int,
        val orders: Int,
        val companyName: String,
        val currentUsers: Int,
        val pricingChanged: Boolean,
        val addOnServices: Int = 0,
        val knownCustomers: Int = 0,
        val hasLogo: Boolean = false,
    ) {
        fun lines(): List<String> = listOf(
            "Firma: ${companyName.ifBlank { "(ohne Namen)" }}",
            "Benutzer: $customers Kunden, $employees Mitarbeiter, $owners Technik " +
                "– ersetzt alle $currentUsers bisherigen Konten",
            "Maschinen: $machines · Werkzeuge: $tools · Aufträge: $orders (werden zusammengeführt)",
            if (pricingChanged) "Preise und Kalkulationswerte werden durch die Sicherung ersetzt"
            else "Preise und Kalkulationswerte sind gleich wie auf diesem Gerät",
            "Zusatzbearbeitungen: $addOnServices · Kundenstamm: $knownCustomers (wird zusammengeführt) · Logo: ${if (hasLogo) "ja" else "nein"}",
        )
    }

    /**
     * sealPassword is declared in the body, so it is not part of equals, hashCode, copy or
     * toString.
     */
    data class Prepared(val snapshot: ShopPack.Snapshot, val summary: Summary) {
        /** Das Passwort, mit dem die Sicherung geöffnet wurde; leer, bis [prepare] es setzt. */
        var sealPassword: String = ""
    }

    /**
     * Entschlüsselt und dekodiert die Sicherung, prüft die Konten und
     * erstellt die Übersicht. Nimmt nur versiegelte Dateien an.
     */
    fun prepare(
        text: String,
        password: String,
        currentUsers: List<AppUser>,
        currentPricing: PricingRules,
        caps: LicenseCheck.AccountCaps = LicenseCheck.currentCaps(),
    ): Result<Prepared> = runCatching {
        // With empty name and MIME, only the content decides.
        when (classify("", "", text)) {
            FileKind.SEALED -> {
                // A wrong password or a seal that fails to open ends the whole call as a failed
                // Result.
                val inner = ShopPackSeal.open(text, password).getOrThrow()
                val s = ShopPack.decode(inner).getOrElse {
                    throw IllegalArgumentException("Sicherung beschädigt: Inhalt nicht lesbar.")
                }
                // The account checks and plan limit run before the summary is built. A pack that
                // fails them never yields a Prepared.
                checkUsers(s.users)
                // Die Sicherung darf nicht mehr Konten enthalten, als der Plan erlaubt.
                LicenseCheck.accountsExceedPlan(s.users, caps)?.let { throw IllegalArgumentException(it) }
                val summary = Summary(
                    customers = s.users.count { it.role == AppUserRole.CUSTOMER },
                    employees = s.users.count { it.role == AppUserRole.EMPLOYEE },
                    owners = s.users.count { it.role == AppUserRole.OWNER },
                    machines = s.machines.size,
                    tools = s.tools.size,
                    orders = s.orders.size,
                    companyName = s.company.name,
                    currentUsers = currentUsers.size,
                    pricingChanged = s.pricing != currentPricing,
                    addOnServices = s.addOnCatalog?.offered?.size ?: 0,
                    knownCustomers = s.customers.size,
                    hasLogo = s.logoBase64.isNotEmpty(),
                )
                Prepared(s, summary).also { it.sealPassword = password }
            }
            FileKind.LEGACY_UNSEALED -> throw IllegalArgumentException(LEGACY_REFUSED)
            FileKind.NONE -> throw IllegalArgumentException("Das ist keine SelnoTra-Sicherung.")
        }
    }

    /** Die Sicherung lässt sich nicht einspielen; die Meldung sagt, warum. */
    class BackupInvalidException(message: String) : Exception(message)

    /**
     * Liest die Datei und bereitet sie wie [prepare] vor. Wirft [IOException], wenn die Datei
     * sich nicht lesen lässt, und [BackupInvalidException] für jede andere Ablehnung.
     */
    fun prepare(
        source: File,
        password: String,
        currentUsers: List<AppUser>,
        currentPricing: PricingRules,
    ): Prepared {
        val text = readFile(source).getOrElse { throw it as? IOException ?: BackupInvalidException(it.message.orEmpty()) }
        return prepare(text, password, currentUsers, currentPricing)
            .getOrElse { throw BackupInvalidException(it.message.orEmpty()) }
    }

    /**
     * Spielt eine geprüfte Sicherung ein: erst eine versiegelte Kopie des bisherigen Stands,
     * dann Benutzer, Maschinen, Werkzeuge, Firma, Preise, Hinweise und Server-Adressen ersetzen,
     * Aufträge, Rechnungen, Empfänger und Kundenstamm zusammenführen, Katalog und Logo übernehmen.
     * Gibt die Kopie des bisherigen Stands zurück.
     */
    fun apply(store: OfflineStore, prepared: Prepared, now: Long = System.currentTimeMillis()): File {
        val s = prepared.snapshot
        val before = store.saveRestoreBackup(ShopPack.encode(ShopPack.snapshotOf(store), now), prepared.sealPassword, now)
        val logoPath = if (s.logoBase64.isEmpty()) "" else File(store.profileRoot(), "logo_$now.${s.logoExtension.ifBlank { "png" }}")
            .apply { writeBytes(java.util.Base64.getDecoder().decode(s.logoBase64)) }.path
        store.saveUsers(s.users)
        store.saveMachines(s.machines)
        store.saveTools(s.tools)
        store.saveCompany(s.company.copy(logoPath = logoPath))
        store.savePricing(s.pricing)
        store.saveNotices(s.notices)
        store.saveNextLayer(s.nextLayer)
        store.saveOrders(ShopPack.mergeOrders(store.loadOrders(), s.orders))
        store.saveInvoices(ShopPack.mergeInvoices(store.loadInvoices(), s.invoices))
        store.saveInvoiceRecipients(store.loadInvoiceRecipients() + s.invoiceRecipients)
        store.rememberCustomers(s.customers)
        s.addOnCatalog?.let(store::confirmAddOnCatalog)
        return before
    }

    private fun checkUsers(users: List<AppUser>) {
        require(users.all { it.id.isNotBlank() && it.username.isNotBlank() }) {
            "Sicherung enthält Konten ohne Kennung."
        }
        require(users.map { it.id }.toSet().size == users.size) {
            "Sicherung enthält doppelte Konten."
        }
        // Usernames are compared trimmed and lowercased, so "Anna" and " anna" count as
        // duplicates.
        require(users.map { it.username.trim().lowercase() }.toSet().size == users.size) {
            "Sicherung enthält doppelte Benutzernamen."
        }
    }
}
