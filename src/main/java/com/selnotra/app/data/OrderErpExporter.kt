/*
 * Renders one LocalOrder as three separate text exports: a semicolon-separated CSV with a header
 * and one data row, a readable German job ticket, and a SAP ORDERS-style segment listing. The
 * object holds no state, so its functions can be called in any order. All three get the press
 * brake from brakeLabel. The CSV and the ticket use German decimal commas, while the SAP listing
 * uses dots.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.HoleSummary
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.QuoteCalculator

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object OrderErpExporter {
    fun csv(order: LocalOrder): String {
        // The header names are not quoted, and they must keep the same order and count as the row
        // cells below.
        val header = listOf(
            "Auftrag", "Kunde", "E-Mail", "Referenz", "Datei", "Material", "Dicke_mm", "Stueck", "Wunschtermin",
            "Lieferstufe", "Brutto_EUR", "Status", "Laser", "Kantpresse", "Schneiden_min", "Kanten_min",
            "Ruesten_min", "Bohrungen", "Ausklinkungen", "Freigabe", "Protokoll", "SHA256", "Erstellt"
        ).joinToString(";")
        // createdAt is read as epoch milliseconds and formatted in the JVM's default time zone.
        val dateText = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMANY).format(Date(order.createdAt))
        // Every cell is quoted through csvCell. The price loses its " €" suffix and has its dots
        // turned into commas. The minutes get one German decimal, so 7.04 becomes "7,0".
        val row = listOf(
            order.id, order.company, order.email, order.reference, order.fileName, order.material,
            order.thicknessMm, order.quantity, order.requestedDeliveryDate, order.deliveryTier.days,
            QuoteCalculator.euro(order.grossCents).replace(" €", "").replace('.', ','), order.status.label,
            order.assignedLaserLabel, brakeLabel(order), String.format(Locale.GERMANY, "%.1f", order.cutMinutes),
            String.format(Locale.GERMANY, "%.1f", order.bendMinutes), String.format(Locale.GERMANY, "%.1f", order.setupMinutes),
            order.approvedHoleSpecifications, order.approvedNotchSpecifications,
            if (order.technicallyApproved) "JA" else "NEIN", order.technicalProtocolId,
            order.approvedFileSha256, dateText
        ).joinToString(";") { it.csvCell() }
        // Both lines end with a newline, so the result is a complete two-line file.
        return "$header\n$row\n"
    }

    /**
     * trimIndent removes the shared indentation. A blank date falls back to the delivery tier's
     * days, and blank machines fall back to "-". The approval line shows the protocol id only once
     * the order is approved.
     */
    fun jobTicket(order: LocalOrder): String = """
        SELNOTRA AUFTRAG ${order.id}
        Kunde: ${order.company}
        Datei: ${order.fileName}
        Material: ${order.material} ${order.thicknessMm} mm
        Stück: ${order.quantity}
        Termin: ${order.requestedDeliveryDate.ifBlank { order.deliveryTier.days }}
        Laser: ${order.assignedLaserLabel.ifBlank { "-" }}
        Kantpresse: ${brakeLabel(order).ifBlank { "-" }}
        Schneiden: ${String.format(Locale.GERMANY, "%.1f", order.cutMinutes)} min
        Kanten: ${String.format(Locale.GERMANY, "%.1f", order.bendMinutes)} min
        Rüsten: ${String.format(Locale.GERMANY, "%.1f", order.setupMinutes)} min
        Preis: ${QuoteCalculator.euro(order.grossCents)}
        Bohrungen: ${HoleSummary.sentence(order.approvedHoleSpecifications)}
        Ausklinkungen: ${order.approvedNotchSpecifications.ifBlank { "keine" }}
        Freigabe: ${if (order.technicallyApproved) order.technicalProtocolId else "offen"}
    """.trimIndent()

    fun sapOrdersIdoc(order: LocalOrder): String {
        val date = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(order.createdAt))
        // Converts cents to a dot-decimal amount, so 12345 cents gives "123.45".
        val amount = String.format(Locale.US, "%.2f", order.grossCents / 100.0)
        // The quantity is text, and a comma in it becomes a dot, so "2,5" gives "2.5".
        val qty = order.quantity.replace(',', '.')
        // The name, file name and material are cut to 35 characters, and a blank reference falls
        // back to the order id. A trailing newline is added after trimIndent.
        return """
            EDI_DC40  800ORDERS05                                ORDERS
            E1EDK01   BELNR=${order.id}
            E1EDK03   IDDAT=012 DATUM=$date
            E1EDKA1   PARVW=AG NAME1=${order.company.take(35)}
            E1EDKA1   PARVW=WE SMTP_ADDR=${order.email}
            E1EDK02   QUALF=001 BELNR=${order.reference.ifBlank { order.id }}
            E1EDP01   POSEX=000010 MENGE=$qty MENEE=PCE
            E1EDP20   EDATU=${order.requestedDeliveryDate}
            E1EDP19   QUALF=002 IDTNR=${order.fileName.take(35)}
            E1EDP19   QUALF=001 IDTNR=${order.material.take(35)}
            E1EDP05   KSCHL=PR00 BETRG=$amount
            E1EDPT1   TDLINE=${order.thicknessMm} mm ${order.quantity} Stk ${order.requestedDeliveryDate}
            E1EDKT1   TDLINE=Laser ${order.assignedLaserLabel.ifBlank { "-" }} Kant ${brakeLabel(order).ifBlank { "-" }}
        """.trimIndent() + "\n"
    }

    // An empty assignment falls back to the approved machine label (which may itself be blank) only where the order has
    // bending minutes, as on ShopFloor's machine load.
    private fun brakeLabel(order: LocalOrder): String =
        order.assignedBrakeLabel.ifBlank { order.approvedMachineLabel.takeIf { order.bendMinutes > 0 }.orEmpty() }

    // Wraps a CSV value in quotes, doubling any embedded quotes.
    private fun String.csvCell(): String = "\"${replace("\"", "\"\"")}\""
}
