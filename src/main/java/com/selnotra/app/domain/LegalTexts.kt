package com.selnotra.app.domain

import org.json.JSONObject

/**
 * Non-German UI translations of the legal screens. German remains the fallback and
 * has no entry here. The translations are read from the bundled `/LegalTexts.json`;
 * top-level keys starting with `_` are skipped.
 */
object LegalTexts {
    /** Language -> key -> translation. German itself does not live here. */
    private val table: Map<String, Map<String, String>> by lazy {
        // A missing resource or a failed read gives an empty table, so every language then falls
        // back to German.
        val root = runCatching {
            LegalTexts::class.java.getResource("/LegalTexts.json")?.readBytes()
                ?.let { String(it, Charsets.UTF_8) }
        }.getOrNull() ?: return@lazy emptyMap()
        // Any parse failure, such as a language entry that is not an object, empties the whole
        // table instead of keeping the languages that parsed.
        runCatching {
            val obj = JSONObject(root)
            obj.keys().asSequence()
                .filter { !it.startsWith("_") }
                .associateWith { lang ->
                    val sub = obj.getJSONObject(lang)
                    sub.keys().asSequence().associateWith { sub.getString(it) }
                }
        }.getOrDefault(emptyMap())
    }

    /**
     * The translated key set for this language; null = German (fallback) or
     * a language without translations.
     */
    fun of(language: String): Map<String, String>? =
        if (language == "de") null else table[language]

    /** Which languages exist at all. */
    val languages: Set<String> get() = table.keys
}
