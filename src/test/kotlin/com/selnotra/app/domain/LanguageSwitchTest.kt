/*
 * Checks switching the interface language. The language saved in the store selects translations
 * loaded from the bundled JSON. Text without an entry stays German, languages without their own
 * entry use English, and legal copy is given per language. The language is global, so each test
 * sets it back to German.
 */
package com.selnotra.app.domain

import com.selnotra.app.data.OfflineStore
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LanguageSwitchTest {
    @AfterEach
    fun backToGerman() = I18n.setLanguage("de")

    @Test
    fun storedLanguageChangesTheShippedTextsAndTheRestStaysGerman() {
        val json = javaClass.getResource("/Translations.json")!!.readText()
        val store = OfflineStore(Files.createTempDirectory("lang").toFile())
        store.saveLanguage(AppLanguage.EN)
        I18n.load(json, store.loadLanguage().code)
        assertEquals("Cancel", L("Abbrechen"))
        // LF translates the pattern and fills {0} to {3} in order. The reason word is translated
        // first with L.
        assertEquals("F2 changed from 40 to 35 mm due to collision", LF("F{0} geändert von {1} auf {2} mm wegen {3}", "2", "40", "35", L("Kollision")))
        // With no English entry, the German text comes back unchanged.
        assertEquals("Nur intern", L("Nur intern"))
        // Languages without their own entry fall back to English.
        I18n.setLanguage(AppLanguage.FR.code)
        assertEquals("Cancel", L("Abbrechen"))
        assertTrue(LegalCopy.licenseTerms("en").startsWith("SelnoTra licence terms\n\nAs of: ${LegalCopy.STAND}"))
        I18n.setLanguage("de")
        assertEquals("Abbrechen", L("Abbrechen"))
        assertTrue(LegalCopy.licenseTerms("de").startsWith("Lizenzbedingungen SelnoTra\n\nStand: "))
    }
}
