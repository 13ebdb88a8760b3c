package com.selnotra.app.data

import androidx.compose.runtime.internal.StabilityInferred
import com.selnotra.app.domain.CustomerDirectory
import com.selnotra.app.domain.Handover
import com.selnotra.app.domain.InvoiceCodec
import com.selnotra.app.domain.InvoiceParty
import com.selnotra.app.domain.InvoiceRecord
import com.selnotra.app.domain.LicenseStorage
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderPositions
import com.selnotra.app.domain.OrderServiceDates
import com.selnotra.app.domain.QuoteOfferVersion
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class OfflineStore(
  private val dir: File,
) : LicenseStorage {

  /**
   * Persists the orders. Offer versions already stored for an order are kept: versions missing
   * from the incoming order are appended to the stored ones, never dropped.
   */
  fun saveOrders(next: List<LocalOrder>): List<LocalOrder> {
    // Stored orders are matched by id; an incoming order with no stored counterpart is kept as
    // passed.
    val previous = loadOrders().associateBy { it.id }
    val protected =
      next.map { order ->
        val old = previous[order.id] ?: return@map order
        // An offer version is identified by its offer number and version together. The same number
        // with a new version counts as a new entry.
        val knownOffers = old.offerVersions.associateBy { it.offerNumber to it.version }
        val missingOffers =
          order.offerVersions.filterNot { (it.offerNumber to it.version) in knownOffers }
        // Stored versions come first and win. An incoming version whose number and version already
        // exist is discarded, even if its content differs.
        order.copy(offerVersions = old.offerVersions + missingOffers)
      }
    // Shipping dates are stamped against the stored previous state, not only the passed list.
    val orders = OrderServiceDates.stampShipped(previous.values.toList(), protected)
    // The customer directory is built from the stamped list, so it sees the same orders that are
    // written below.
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
          // DELIVERY is written as an absent key, so only other handovers appear in the JSON.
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
          // Blank texts and a zero archive time are left out rather than stored as empty values.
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
          put("originalAttachmentPaths", JSONArray(order.originalAttachmentPaths))
          put("requestNumber", order.requestNumber)
          put("quoteEvidence", encodeQuoteEvidence(order.quoteEvidence))
          put(
            "offerVersions",
            JSONArray().apply { order.offerVersions.forEach { put(it.toJson()) } },
          )
          if (order.addOns.isNotEmpty()) put("addOns", AddOnCodec.orderToJson(order.addOns))
          OrderFlowCodec.put(this, order.commerce)
          OrderPositions.put(this, order.positions)
          if (order.kFactorEntered.isNotBlank()) put("kFactorEntered", order.kFactorEntered)
          if (order.documentLanguage.isNotBlank()) put("documentLanguage", order.documentLanguage)
          if (order.archivedAtEpochMs > 0L) put("archivedAtEpochMs", order.archivedAtEpochMs)
        }
      )
    }
    // The whole list replaces the stored "orders" value. The returned list carries the merged
    // offers and stamped dates, not the caller's input.
    p("orders", array.toString())
    return orders
  }

  /**
   * Writes received original files into a fresh folder below "imports". If any file is rejected
   * or incompletely written, the whole folder is removed again.
   */
  fun storeReceivedOriginals(files: List<Pair<String, ByteArray>>): List<File> {
    // An empty list fails before any folder is created.
    require(files.isNotEmpty()) { "Keine Originaldateien zum Speichern." }
    val root = File(dir, "imports").apply { mkdirs() }
    val target =
      File(root, "server-${System.currentTimeMillis()}-${UUID.randomUUID()}").apply { mkdirs() }
    return try {
      // Files are checked one by one while writing, so earlier files may already exist when a
      // later one fails. The catch below removes them.
      files.map { (name, bytes) ->
        require(
          name.isNotBlank() && name.length <= 255 && '/' !in name && '\\' !in name &&
            name != "." && name != ".."
        ) {
          "Ungültiger Originaldateiname."
        }
        // For example, "Part.STEP" gives "step". A name without a dot gives "" and is rejected.
        val extension = name.substringAfterLast('.', "").lowercase()
        // A PDF must start with "%PDF-". STEP and DXF contents are not inspected.
        val validDrawing =
          extension == "pdf" &&
            bytes.size >= 5 &&
            String(bytes, 0, 5, Charsets.US_ASCII) == "%PDF-"
        require(extension in setOf("step", "stp", "dxf") || validDrawing) {
          "Nur STEP/STP/DXF und PDF-Zeichnungen werden übernommen."
        }
        // A repeated name overwrites the earlier file with the same path.
        File(target, name).apply {
          writeBytes(bytes)
          require(length().toLong() == bytes.size.toLong()) { "Originaldatei unvollständig gespeichert." }
        }
      }
    } catch (error: Throwable) {
      // Only this import's folder is removed; "imports" itself stays.
      target.deleteRecursively()
      throw error
    }
  }

  // Returns the stored device tag, creating and storing a new one when none exists yet.
  fun invoiceDeviceTag(): String =
    g("invoice_device_tag").ifBlank {
      DigitalInvoiceExporter.newDeviceTag().also { p("invoice_device_tag", it) }
    }

  // Long.MIN_VALUE when no stamp has been stored yet.
  fun loadInvoiceStamp(): Long = gl("invoice_last_stamp", Long.MIN_VALUE)

  fun saveInvoiceStamp(value: Long) {
    p("invoice_last_stamp", value.toString())
  }

  fun loadInvoices(): List<InvoiceRecord> = InvoiceCodec.decode(g("invoices", "[]"))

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
}
