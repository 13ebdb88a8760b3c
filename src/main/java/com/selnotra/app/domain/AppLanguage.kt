/*
 * Resolves a stored setting or the device locale to a supported UI language, each with a tag and a
 * native-script label; unknown stored values fall back to the locale, and unknown locales fall
 * back to EN.
 */
package com.selnotra.app.domain

import java.util.Locale

enum class AppLanguage(val code: String, val label: String) {
  DE("de", "Deutsch"),
  EN("en", "English"),
  NL("nl", "Nederlands"),
  FR("fr", "Français"),
  ES("es", "Español"),
  IT("it", "Italiano"),
  PT_PT("pt-PT", "Português (Portugal)"),
  PT_BR("pt-BR", "Português (Brasil)"),
  PL("pl", "Polski"),
  CS("cs", "Čeština"),
  DA("da", "Dansk"),
  SV("sv", "Svenska"),
  NB("nb", "Norsk"),
  FI("fi", "Suomi"),
  HU("hu", "Magyar"),
  RO("ro", "Română"),
  EL("el", "Ελληνικά"),
  TR("tr", "Türkçe"),
  UK("uk", "Українська"),
  AR("ar", "العربية"),
  JA("ja", "日本語"),
  ZH_HANS("zh-Hans", "简体中文");

  companion object {
    /**
     * Accepts the exact enum name or the code in any case, so both "PT_BR" and "pt-br" resolve to
     * PT_BR.
     */
    fun fromStored(value: String): AppLanguage {
      return entries.firstOrNull { it.name == value || it.code.equals(value, ignoreCase = true) }
        ?: fromSystem()
    }

    fun fromSystem(): AppLanguage {
      val tag = Locale.getDefault().toLanguageTag()
      return when {
        tag.startsWith("zh") -> ZH_HANS
        // The Brazilian check must come before the bare "pt" prefix, because "pt" also matches
        // "pt-BR".
        tag.startsWith("pt-BR", ignoreCase = true) || tag.startsWith("pt-br") -> PT_BR
        tag.startsWith("pt") -> PT_PT
        else -> entries.firstOrNull { tag.startsWith(it.code) } ?: EN
      }
    }
  }
}
