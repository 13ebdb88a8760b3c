package com.selnotra.app.license

import java.net.URL

/** Adresse du serveur de licences; une propriété système JVM pointant vers un
 *  serveur http local (loopback) peut la remplacer. */
object LicenseConfig {
    const val APP_VERSION: String = "3.0.10"
    const val APP_BUILD: Long = 39L
    const val PRODUCTION_URL = "https://api.licensing.example/v1"

    fun serverUrl(): String? {
        // Reading the property may throw SecurityException, which counts as no override.
        val override = runCatching { System.getProperty("selnotra.licenseServer") }.getOrNull()?.trim().orEmpty()
        if (override.isNotEmpty() && isLoopback(override)) return override
        return PRODUCTION_URL.takeIf { it.isNotBlank() }
    }

    fun client(): LicenseClient? = serverUrl()?.let(::LicenseClient)

    private fun isLoopback(url: String): Boolean = runCatching {
        val u = URL(url)
        u.protocol == "http" && (u.host == "127.0.0.1" || u.host == "localhost")
    }.getOrDefault(false)
}
