package com.selnotra.app.domain

/**
 * Öffentliche Schlüssel zur Prüfung des Lizenzcodes.
 */
object LicensePublicKey {
    /** Kurzbezeichnung → öffentlicher P-256-Schlüssel als X.509/SPKI-Base64. */
    val TRUSTED: Map<String, String> = mapOf("BSK-20261030-H" to "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAER3wjUll0HF6uC/HCpSaOQ07xojepfIgCV/LYa+fMXL/xW8lWudoeYe/2EHZB8KDJ25Ad8WHBia4kuGebbe+J0w==", "BSK-20261030-R" to "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEIyJLlja4gk6RInsCnHpU3lOQD1+j0zVPnsrnkaE/BUh0LTbsmGNZGwYjYhO/D47xMro1yJ0FqI/t+jttn0WrcQ==")

    /**
     * Widerrufene Schlüssel: Kurzbezeichnung → öffentlicher P-256-Schlüssel als X.509/SPKI-Base64.
     */
    val REVOKED: Map<String, String> = mapOf("BS-2026-10-15" to "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEabOz+5LKwBx+ianMMdTR6Pp0uA4WXn/P1hQzjbokG/pyqUvdYlp9GAgK80D4lwptsqMHbhTr2MllS4HB3Jw/RQ==")

    const val VENDOR_CONTACT = "support@vendor.example"
}
