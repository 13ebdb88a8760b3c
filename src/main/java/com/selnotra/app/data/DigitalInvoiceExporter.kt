package com.selnotra.app.data

import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.VatDecision
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Rechnungsangaben aus einem Auftrag: Kundendaten, Sperren, Rechtshinweis und die Rechnungsnummern
 * aus Gerätekennung und einem Zeitstempel, der nie zurückläuft (gespeichert über [configure]).
 */
object DigitalInvoiceExporter {
    private var deviceTag = ""
    private var lastStamp = Long.MIN_VALUE
    private var onStamp: (Long) -> Unit = {}
    private val stampFormat = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)
    private const val TAG_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** Übernimmt Gerätekennung und zuletzt vergebenen Stempel; [onStamp] speichert jeden neuen. */
    @Synchronized
    fun configure(deviceTag: String, lastStamp: Long, onStamp: (Long) -> Unit) {
        this.deviceTag = deviceTag
        this.lastStamp = lastStamp
        this.onStamp = onStamp
    }

    /** Vier Zeichen, die die Rechnungsnummern dieses Geräts von denen anderer Geräte trennen. */
    fun newDeviceTag(): String {
        val random = SecureRandom()
        return String(CharArray(4) { TAG_CHARS[random.nextInt(TAG_CHARS.length)] })
    }

    /**
     * Die nächste Rechnungsnummer, z. B. "RE-K7Q2-20260315-101502": der Stempel ist die Sekunde
     * (UTC), mindestens eine über dem zuletzt vergebenen, so steigen die Nummern und wiederholen
     * sich auch nach einem Neustart nicht.
     */
    @Synchronized
    fun nextNumber(now: Long = System.currentTimeMillis()): String {
        val stamp = if (lastStamp == Long.MIN_VALUE) now / 1000 else maxOf(now / 1000, lastStamp + 1)
        lastStamp = stamp
        onStamp(stamp)
        return listOf("RE", deviceTag, stampFormat.format(Instant.ofEpochSecond(stamp)))
            .filter { it.isNotBlank() }.joinToString("-")
    }

    /** Der Auftrag als Entwurf; die Anschrift des Kunden kommt aus seinem Benutzerkonto. */
    fun draftFromOrder(order: LocalOrder, users: List<AppUser>): QuoteDraft {
        val owner = users.firstOrNull { order.ownerUserId.isNotBlank() && it.id == order.ownerUserId }
        return QuoteDraft(
            fileName = order.fileName,
            localFilePath = order.localFilePath,
            fileMimeType = order.fileMimeType,
            fileSizeBytes = order.fileSizeBytes,
            customerCompany = order.company,
            customerEmail = order.email.ifBlank { owner?.email.orEmpty() },
            customerCountryCode = owner?.countryCode?.ifBlank { "DE" } ?: "DE",
            customerVatId = owner?.vatId.orEmpty(),
            customerStreet = owner?.street.orEmpty(),
            customerZip = owner?.zip.orEmpty(),
            customerCity = owner?.city.orEmpty(),
            customerNote = order.customerNote,
            dimensionChanges = order.dimensionChanges,
            ownerUserId = order.ownerUserId,
            reference = order.reference,
            documentLanguage = order.documentLanguage,
            material = order.material,
            thicknessMm = order.thicknessMm,
            quantity = order.quantity,
            addOns = order.addOns,
            requestedDeliveryDate = order.requestedDeliveryDate,
            deliveryTier = order.deliveryTier,
            handover = order.handover,
        )
    }

    /**
     * Was einer Rechnung fehlt. Die letzten drei Meldungen braucht nur die XRechnung; InvoiceBook
     * erkennt sie am Wortlaut.
     */
    fun blockers(draft: QuoteDraft, company: CompanyProfile): List<String> = buildList {
        if (company.name.isBlank() || company.street.isBlank() || company.zip.isBlank() || company.city.isBlank()) {
            add("Name und Anschrift des Betriebs fehlen (Einstellungen).")
        }
        if (company.vatId.isBlank()) add("USt-IdNr. des Betriebs fehlt (Einstellungen).")
        if (draft.customerCompany.isBlank() || draft.customerStreet.isBlank() ||
            draft.customerZip.isBlank() || draft.customerCity.isBlank()
        ) {
            add("Name und Anschrift des Kunden fehlen.")
        }
        if (draft.customerEmail.isBlank()) {
            add("E-Mail des Kunden fehlt — die XRechnung braucht seine elektronische Adresse.")
        }
        if (company.email.isBlank() || company.phone.isBlank()) {
            add("E-Mail und Telefon des Betriebs sind Pflicht in der XRechnung (Einstellungen).")
        }
        if (company.iban.isBlank()) {
            add("IBAN des Betriebs fehlt — die XRechnung braucht eine Zahlungsanweisung (Einstellungen).")
        }
    }

    /** Der Hinweis zur Steuerbefreiung, den die Rechnung tragen muss; leer bei normaler Steuer. */
    fun legalNote(vat: VatDecision, company: CompanyProfile): String {
        val german = company.countryCode.ifBlank { "DE" }.equals("DE", ignoreCase = true)
        return when (vat.code) {
            "REVERSE_CHARGE" -> "Steuerfreie innergemeinschaftliche Lieferung" +
                (if (german) " (§ 4 Nr. 1 b, § 6a UStG)" else "") + ". Steuerschuldnerschaft des Leistungsempfängers."
            "EXPORT" -> "Steuerfreie Ausfuhrlieferung" + (if (german) " (§ 4 Nr. 1 a, § 6 UStG)" else "") + "."
            "OSS" -> "Besteuerung im Bestimmungsland (OSS-Verfahren)."
            else -> ""
        }
    }
}
