/*
 * Translates German server status and failure messages into the current language. Known sentences
 * are matched by regular expressions, and their numbers or parameters are passed with a German
 * template to LF. Anything else goes to L or to the sentence-wise LR. Both entry points return the
 * trimmed message unchanged when the language code is "de" or the message is empty.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF

/** Übersetzung von Statusmeldungen des Servers; bei Deutsch bleibt der Text unverändert. */
object ServerStatusText {
    /**
     * Anchored only at the start, so text after the matched sentence, such as the removed-requests
     * note, is allowed.
     */
    private val loaded = Regex("^(\\d+) freigegebene Angebotsversion\\(en\\) geladen; PDF-Integrität geprüft\\.")
    private val partial = Regex("^Angebotsabruf teilweise fehlgeschlagen \\((\\d+) Anfrage\\(n\\)\\); lokale Daten bleiben erhalten\\. Erneut aktualisieren ist möglich\\.")
    private val released = Regex("^Angebot (\\S+) · V(\\d+) wurde serverseitig freigegeben; Kunden-PDF geladen und geprüft\\.")
    /**
     * Unanchored, so it is found anywhere, for example after a loaded or partial sentence in the
     * same message.
     */
    private val gone = Regex("(\\d+) lokale Anfrage\\(n\\) sind auf dem Server nicht mehr vorhanden\\.")
    /**
     * Separates an action from its reason, as in "action nicht möglich: reason".
     */
    private const val SEP = " nicht möglich: "

    /** Übersetzt bekannte Statusmeldungen mit ihren Zahlen; sonst die Meldung als Ganzes. */
    fun translate(message: String): String {
        val msg = message.trim()
        if (I18n.currentCode == "de" || msg.isEmpty()) return msg
        // Holds the translated removed-requests sentence with a leading space, or is empty. Only
        // the loaded and partial branches append it.
        val cleanup = gone.find(msg)?.let {
            " " + LF("{0} lokale Anfrage(n) sind auf dem Server nicht mehr vorhanden.", it.groupValues[1])
        }.orEmpty()
        // Checked in order, and the first match returns. A message fitting none of the three falls
        // through to the separator split or the whole-message L.
        loaded.find(msg)?.let { return LF(
            "{0} freigegebene Angebotsversion(en) geladen; PDF-Integrität geprüft.", it.groupValues[1]) + cleanup }
        partial.find(msg)?.let { return LF(
            "Angebotsabruf teilweise fehlgeschlagen ({0} Anfrage(n)); lokale Daten bleiben erhalten. Erneut aktualisieren ist möglich.",
            it.groupValues[1]) + cleanup }
        released.find(msg)?.let { return LF(
            "Angebot {0} · V{1} wurde serverseitig freigegeben; Kunden-PDF geladen und geprüft.",
            it.groupValues[1], it.groupValues[2]) }
        if (msg.contains(SEP)) {
            val action = msg.substringBefore(SEP).trim()
            val reason = msg.substringAfter(SEP).trim()
            // If L returns the reason unchanged, it counts as untranslated and a generic sentence
            // replaces it.
            val shown = L(reason)
            return if (shown != reason) LF("{0} nicht möglich: {1}", L(action), shown)
            else LF("{0} nicht möglich. Die Anfrage enthält Angaben, die hier nicht übernommen werden können.", L(action))
        }
        return L(msg)
    }


    /** Übersetzt Fehlermeldungen: bekannte Vorlagen mit ihrem Parameter, sonst satzweise. */
    fun failure(message: String): String {
        val msg = message.trim()
        if (I18n.currentCode == "de" || msg.isEmpty()) return msg
        // Tried in list order. matchEntire needs the whole message to fit, and the captured part
        // is itself passed through L.
        failures.forEach { (template, pattern) ->
            pattern.matchEntire(msg)?.let { return LF(template, L(it.groupValues[1])) }
        }
        if (msg.contains(SEP)) {
            val action = msg.substringBefore(SEP).trim()
            val reason = msg.substringAfter(SEP).trim()
            // Unlike translate, the reason is kept and translated sentence by sentence through LR.
            return LF("{0} nicht möglich: {1}", L(action), LR(reason))
        }
        return LR(msg)
    }

    /**
     * Each template is escaped into a quoted block that is reopened around {0}. The placeholder
     * becomes the lazy group (.+?), and all other text matches literally.
     */
    private val failures = listOf(
        "{0}: Server nicht erreichbar. Verbindung prüfen; lokale Daten bleiben erhalten.",
        "{0}: Sitzung abgelehnt. Bitte erneut anmelden; lokale Daten bleiben erhalten.",
        "{0}: Serverberechtigung fehlt. Lokale Daten bleiben erhalten.",
        "{0}: Server hat die Anfrage abgelehnt. Angaben und Berechtigung prüfen.",
        "{0} fehlgeschlagen. Verbindung prüfen und später erneut versuchen; lokale Daten bleiben erhalten.",
    ).map { template ->
        val pattern = Regex("^" + Regex.escape(template).replace("{0}", "\\E(.+?)\\Q") + "$")
        template to pattern
    }

}
