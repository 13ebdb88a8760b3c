package com.selnotra.app.domain

/**
 * Accepts only a single https URL without spaces or line breaks.
 */
object HttpsOnly {
    /** Returns the trimmed URL if it is a usable https address; otherwise null. */
    fun usableUrl(raw: String): String? {
        val url = raw.trim()
        // The shortest usable https URL is 12 characters long ("https://x.to").
        if (url.length < 12) return null
        val isHttps = url.startsWith("https://")
        // Only spaces and line feeds are checked.
        val containsControlOrSpace = url.contains(' ') || url.contains('\n')
        return if (isHttps && !containsControlOrSpace) url else null
    }
}
