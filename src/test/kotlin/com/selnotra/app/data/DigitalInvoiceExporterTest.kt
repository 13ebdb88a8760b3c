package com.selnotra.app.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DigitalInvoiceExporterTest {
    @Test
    fun invoiceNumbersKeepRisingAcrossARestart() {
        val now = 1_772_000_000_000L
        var saved = Long.MIN_VALUE
        DigitalInvoiceExporter.configure("AB12", saved) { saved = it }
        val first = DigitalInvoiceExporter.nextNumber(now)
        val second = DigitalInvoiceExporter.nextNumber(now)
        assertEquals("RE-AB12-20260225-061320", first)
        // A restart reads the stored stamp back; a clock set back still gives a higher number.
        DigitalInvoiceExporter.configure("AB12", saved) { saved = it }
        val third = DigitalInvoiceExporter.nextNumber(now - 3_600_000L)
        assertTrue(first < second && second < third)
    }
}
