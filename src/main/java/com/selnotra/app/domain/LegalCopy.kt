/*
 * Supplies the app's legal texts as plain strings: two German draft notices, an imprint built from
 * a company profile, and a licence agreement and privacy statement for the Windows version that
 * can be replaced by translations. The draft notices and the German bodies are raw string literals
 * whose surrounding line breaks are removed by trim() and which take no input. The imprint goes
 * through the company profile field by field, skips blank values, and always ends with a fixed
 * vendor block, the release label and an age-rating line. The licence and Windows privacy texts go
 * through compose, which looks up a translation table for the requested language, falls back to
 * German for each missing field, and puts the STAND value into the date line. The object holds
 * only constants and getters, so no call depends on an earlier one.
 */
package com.selnotra.app.domain

/**
 * Rechtstexte der App: Entwürfe für Nutzungsbedingungen, Datenschutz und
 * Impressum sowie Lizenzvertrag und Datenschutzerklärung der Windows-Version.
 */
object LegalCopy {
    /**
     * A const val is inlined at every place that reads it, so code compiled against the old value
     * keeps that value until it is recompiled.
     */
    const val RELEASED = true
    /**
     * Inserted as it is wherever a released-line template contains "{0}" (see compose). The string
     * is never parsed, so any format reaches the output unchanged.
     */
    const val STAND = "26.11.2026"

    /**
     * The text lines start at column zero because only trim() is applied and not trimIndent().
     * trim() drops the newline after the opening quotes and the indentation before the closing
     * quotes. Indenting a text line would put those spaces into the output. The text is German
     * only and takes no language parameter, unlike licenseTerms and windowsPrivacy.
     */
    fun terms(): String = """
Nutzungsbedingungen – ENTWURF

SelnoTra ist die Angebot- und Auftragshilfe des Blechbetriebs, kein Marktplatz.

1. Ein Preis ohne technische Freigabe ist kein Produktionsauftrag.
2. Kantbarkeit gilt nur gegen den hinterlegten Maschinen- und Werkzeugbestand.
3. Die App erfindet keine Maße. Unklare Zeichnungen werden nachgefragt.
4. Dateien und Aufträge bleiben auf dem Gerät, bis der Betrieb sie exportiert oder per HTTPS sendet.
5. Der Betrieb entscheidet über Park, Preise, Benutzer und Freigabe. Die letzte Freigabe an der Maschine bleibt Betriebsentscheidung.
6. Server, CAM und Zahlung sind vorbereitet und wirken erst mit hinterlegter HTTPS-URL.
7. Es gilt das Recht am Sitz des Betriebs im Impressum.
    """.trim()

    /**
     * Same layout as terms(): a raw literal trimmed at both ends, with blank lines inside it kept
     * as paragraph breaks. No translation table is consulted, so every language gets this German
     * draft. The Windows statement is served separately by windowsPrivacy.
     */
    fun privacy(): String = """
Datenschutz – ENTWURF

Datenschutzhinweis – ENTWURF. Vor Freigabe sind Verantwortlichkeit, Rechtsgrundlagen, Empfänger, Speicherfristen, Hosting und Betroffenenrechte vollständig zu prüfen.

Zeichnungen, Maße, Angebote, Aufträge und Maschinenkonfigurationen werden im normalen Arbeitsablauf lokal auf diesem Gerät gespeichert. Beim Export, Versand oder einer ausdrücklich gestarteten Online-Funktion können Daten das Gerät verlassen.

Kamera und Mediathek: Fotos und Dateien werden nur ausgewertet, wenn Sie sie selbst wählen. Sie bleiben auf dem Gerät, außer Sie exportieren oder senden sie bewusst (Angebot, Rechnung, SAP-IDoc, Shop-Sicherung).

Lokale Benutzerkonten werden auf dem Gerät gespeichert. Sie sind von einem SelnoTra-Lizenzkonto getrennt. Ein Lösch- und Aufbewahrungskonzept für lokale Benutzer-, Anfrage- und Auftragsdaten muss vor Freigabe bestätigt werden.

Lizenzdienst: Für Registrierung, Anmeldung und Geräteaktivierung sendet die App für Registrierung und Anmeldung Kontaktdaten und Zugangsdaten über HTTPS an den Lizenzdienst. Bei Geräteaktivierung werden außerdem Plattform, Gerätekennung, Installationskennung, App-Version und Build sowie ein kryptografischer Gerätenachweis verarbeitet. Der Server speichert Passwörter als Hash. Zwecke, Rechtsgrundlagen, Empfänger, Speicherfristen und Anbieterrollen müssen in den vollständigen Datenschutzhinweisen ergänzt werden.

Netzwerk: Die App verbindet sich zur Lizenzprüfung mit dem Lizenzserver des Anbieters. Weitere Funktionen können Dateien oder Daten übertragen, wenn sie von Nutzern ausdrücklich gestartet und mit einer Zieladresse konfiguriert werden. Die jeweiligen Datenflüsse sind vor Freigabe plattformübergreifend zu prüfen.

Werbe-, Analyse- und Plattform-SDKs sowie deren mögliche Telemetrie sind für jede Zielplattform noch abschließend zu inventarisieren; daher wird hier keine allgemeine Tracking- oder Weitergabe-Freiheit zugesichert.

Android: Die Texterkennung auf Zeichnungen und Fotos nutzt Google ML Kit auf dem Gerät. Google kann dabei technische Nutzungs- und Leistungsdaten der Erkennung erheben (es gelten die ML-Kit-Nutzungsbedingungen von Google); die Bilder selbst bleiben auf dem Gerät.

Die datenschutzrechtlichen Rollen von Betrieb, Softwareanbieter, Hosting- und Zahlungsdiensten sind noch verbindlich festzulegen. Dieser Entwurf ersetzt keine vollständigen Datenschutzhinweise.
    """.trim()

    /**
     * Collects lines in a list and joins them with "\n", so the result has no trailing newline and
     * each empty string in the list becomes a blank line. The company block comes first, then a
     * blank separator, then four lines that never change and do not depend on the profile.
     */
    fun imprint(company: CompanyProfile): String {
        val lines = mutableListOf<String>()
        lines += "Impressum"
        lines += ""
        // Only name, address and e-mail decide this branch. If all three are blank, the hint text
        // replaces the whole company block, even when VAT ID, phone or country are set. Example:
        // name "", address "", e-mail "" and phone "123" produce the hint and no "Telefon" line.
        if (company.name.isBlank() && company.addressLine.isBlank() && company.email.isBlank()) {
            lines += "Der Betrieb trägt Firma, Anschrift und Kontakt unter Technik → " +
                "Firma ein. Ohne diese Angaben ist das Impressum unvollständig."
        } else {
            // Each field is added only when it is not blank, so a profile with only a name yields
            // that single line. Fields appear in a fixed order: name, address, country, VAT ID,
            // e-mail, phone.
            if (company.name.isNotBlank()) lines += company.name
            if (company.addressLine.isNotBlank()) lines += company.addressLine
            // The country line always uses the German name, whatever the current language. A blank
            // German name skips the line in the same way as the other fields.
            val country = company.country.nameDe
            if (country.isNotBlank()) lines += country
            // The "USt-IdNr." prefix is added here, so the stored VAT ID should not contain it, or
            // the label will appear twice.
            if (company.vatId.isNotBlank()) lines += "USt-IdNr. ${company.vatId}"
            if (company.email.isNotBlank()) lines += "E-Mail: ${company.email}"
            if (company.phone.isNotBlank()) lines += "Telefon: ${company.phone}"
        }
        // This blank line is added in both branches, so the vendor block is always separated from
        // the company block or the hint by exactly one empty line.
        lines += ""
        // Fixed text, the same for every company profile; changing the vendor's identity means
        // editing this literal and the matching passages in LICENCE_DE and PRIVACY_DE.
        lines += "Anbieter der Software: Beispiel Software, Inhaber Max Mustermann (Einzelunternehmen), " +
            "Musterweg 1, 9999 Musterstadt, Belgien"
        lines += "Kontakt Software und Lizenzen: info@vendor.example"
        // Whatever string the release label returns becomes one entry of the list. Any line breaks
        // inside it pass through joinToString unchanged.
        lines += AppRelease.label()
        lines += "Altersfreigabe 4+. Keine nutzergenerierten öffentlichen Inhalte."
        // Example with only a name "A" and a blank German country name: "Impressum", "", "A", "",
        // then the four fixed lines, all joined with "\n".
        return lines.joinToString("\n")
    }

    /**
     * Sprach-faehiger Lizenzvertrag (Plattform Windows). Ist keine Uebersetzung
     * hinterlegt, gilt der deutsche Vertrag (LICENCE_DE).
     */
    fun licenseTerms(language: String = I18n.currentCode): String =
        compose("licence", language, LICENCE_DE)

    /**
     * Sprach-faehige Datenschutzerklaerung (Windows). Ohne Uebersetzung gilt die
     * deutsche Fassung.
     */
    fun windowsPrivacy(language: String = I18n.currentCode): String =
        compose("privacy", language, PRIVACY_DE)

    /** Titel + Zeile "Stand: ..." + Volltext. */
    private fun compose(kind: String, language: String, german: String): String {
        // A null table means no translation exists for this language, so every field below falls
        // back to German. With a table, each key falls back on its own. A table that has a title
        // but no body gives a translated title above the German contract.
        val t = LegalTexts.of(language)
        // Title keys are formed as kind plus "_title", for example "licence_title" or
        // "privacy_title". In the fallback only the exact kind "licence" gets the licence heading.
        // Every other kind, not only "privacy", gets the Windows privacy heading.
        val title = t?.get(kind + "_title")
            ?: if (kind == "licence") "Lizenzbedingungen SelnoTra"
               else "Datenschutz SelnoTra (Windows)"
        val draft = t?.get("draft_word") ?: "ENTWURF"
        // The template must contain "{0}" for the STAND value to appear. A translated line without
        // the placeholder is printed without it, and the German default gives "Stand: " followed
        // by STAND.
        val line = t?.get("released_line") ?: "Stand: {0}"
        // The body key is the kind itself, "licence" or "privacy". The German fallback is passed
        // in by the caller, so the LICENCE_DE or PRIVACY_DE getter runs on every call, even when a
        // translated body is then used.
        val body = t?.get(kind) ?: german
        // The layout is fixed: title, blank line, "Stand" line, blank line, body. With the German
        // defaults the result is "Lizenzbedingungen SelnoTra\n\nStand: …\n\n" followed by the
        // contract text. This is why LICENCE_DE and PRIVACY_DE carry no heading of their own.
        return buildString {
            append(title)
            append('\n')
            append('\n')
            append(line.replace("{0}", LegalCopy.STAND))
            append('\n')
            append('\n')
            // The body is added without a trailing newline, so the composed text ends with the
            // last character of the trimmed body.
            append(body)
        }
    }

    /**
     * A getter instead of a stored value: the raw literal is trimmed again on each read. It is
     * public, so callers can read the bare German contract without the title and the date line
     * that compose adds. The text starts directly with clause 1, and the numbered clauses are
     * separated by single blank lines kept inside the literal.
     */
    val LICENCE_DE: String
        get() = """
1. Vertragspartner und Geltung
Lizenzgeber: Beispiel Software, Inhaber Max Mustermann (Einzelunternehmen), Musterweg 1, 9999 Musterstadt, Belgien, Unternehmensnummer (KBO) 0000.000.000, E-Mail info@vendor.example. Lizenznehmer ist die Person oder das Unternehmen, für die bzw. das das SelnoTra-Lizenzkonto registriert ist. SelnoTra wird an Verbraucher und an Unternehmer lizenziert, für private und für gewerbliche Nutzung; wo die Regeln unterschiedlich sind, ist das angegeben. Verbraucher ist, wer SelnoTra überwiegend zu privaten Zwecken nutzt; Unternehmer ist, wer in Ausübung seiner gewerblichen oder beruflichen Tätigkeit handelt.
Den Kauf der Abos wickelt Paddle als Händler (Merchant of Record) ab. Vertragspartner beim Kauf ist je nach Land: in den USA Paddle.com Inc. (Astoria, New York, USA), in Kanada Paddle.com (Canada) Ltd. (Toronto, Kanada), in allen übrigen Ländern, auch in der EU, Paddle.com Market Limited (London, Vereinigtes Königreich). Paddle ist Vertragspartner für Bestellung, Zahlung, Rechnung, Umsatzsteuer, Erstattung und Widerruf; dafür gelten die Käuferbedingungen von Paddle. Der Lizenzgeber stellt Software, Lizenz, Aktualisierungen und Support bereit; dafür gelten diese Bedingungen. Ergänzend gelten die Seiten „Allgemeine Geschäfts- und Lizenzbedingungen“, „Abonnement & Preise“ und „Widerruf & Kündigung“ auf vendor.example (Deutsch, Englisch, Niederländisch, Französisch). Abweichende Bedingungen von Unternehmern gelten nur, wenn der Lizenzgeber ihnen schriftlich zustimmt.

2. Lizenzgegenstand
Gegenstand ist die Software SelnoTra in der jeweils überlassenen Version für Windows, im Objektcode, mit der in der App enthaltenen Hilfe. Ein Anspruch auf Quellcode, Anpassungen, Schulung oder Installation besteht nur, wenn er gesondert vereinbart ist.

3. Nutzungsrecht
3.1 Hauptlizenz: Der Lizenznehmer erhält für die Laufzeit ein einfaches, nicht übertragbares und nicht unterlizenzierbares Recht, SelnoTra für eigene private oder geschäftliche Zwecke auf eigenen Geräten zu nutzen.
3.2 Tarife und Unterlizenzen: Es gilt der für das Lizenzkonto gebuchte Tarif (TEST, BASIC, PROFESSIONAL oder BUSINESS) laut Preisliste. Jeder Tarif hat vier voneinander getrennte Grenzen:
a) Interne Benutzer einschließlich Administrator (Personen des Lizenznehmers mit eigener Anmeldung): TEST 1, BASIC 1, PROFESSIONAL 3, BUSINESS 8.
b) Betriebsgeräte (gleichzeitig freigeschaltete Geräte der internen Benutzer): TEST 1, BASIC 1, PROFESSIONAL 2, BUSINESS 4. Interne Benutzer und Betriebsgeräte werden unabhängig voneinander gezählt.
c) Externe Kundenkonten (Unterlizenzen für Kunden des Lizenznehmers, jeweils mit eigener Anmeldung): TEST 1, BASIC 1, PROFESSIONAL bis zu 5, BUSINESS bis zu 20. Offene Einladungen zählen mit. Kundendatensätze ohne eigene Anmeldung sind nicht begrenzt.
d) Eigene Windows-Geräte externer Kunden: Jedes externe Kundenkonto darf höchstens einen Windows-PC gleichzeitig freischalten. Diese Geräte zählen weder als Betriebsgerät noch als interner Benutzer.
Jeder Kunde erhält eigene Zugangsdaten, kann DXF/STEP-Dateien hochladen und Anfragedaten selbst eingeben, die internen Kalkulationen bleiben für ihn geschützt, Prüfung und Freigabe erfolgen durch den Lizenznehmer. Ein Unterlizenznehmer darf SelnoTra nur für seine Geschäftsbeziehung mit dem Lizenznehmer nutzen (z. B. Anfragen und Bestellungen). Unterlizenzen enden mit der Hauptlizenz. Der Lizenznehmer gibt diese Bedingungen an seine Unterlizenznehmer weiter und steht für deren Einhaltung ein.
Passt ein Lizenzkonto nach einem Wechsel in einen kleineren Tarif nicht mehr in dessen Grenzen, wählt der Lizenznehmer innerhalb von 14 Tagen selbst aus, welche Benutzer, Kundenkonten und Geräte bleiben. Danach sperrt der Lizenzserver die zuletzt hinzugefügten Konten und Geräte oberhalb der neuen Grenzen; der Administrator bleibt immer aktiv, und gelöscht wird nichts.
3.3 Nicht erlaubt sind: Weitergabe oder Veröffentlichung von Zugangsdaten und Gerätefreigaben außerhalb von 3.2, Umgehen oder Verändern der Lizenzprüfung, Vermieten, Verleihen oder Anbieten als Dienst für Dritte außerhalb des eigenen Betriebs oder Haushalts, sowie Dekompilieren und Bearbeiten, soweit das Gesetz dies nicht ausdrücklich erlaubt.
3.4 Bestandteile Dritter (Open-Source-Komponenten) unterliegen ihren eigenen Lizenzen; diese gehen insoweit vor. Eine Liste liegt der Lieferung bei.

4. Testphase
Die kostenlose Testphase dauert 14 Tage ab Bestätigung der E-Mail-Adresse, benötigt keine Zahlungsdaten, endet automatisch und geht nicht automatisch in ein bezahltes Abo über. Sie steht je Betrieb, E-Mail-Adresse und Gerät innerhalb von 24 Monaten nur einmal zur Verfügung und wird vom Lizenzserver verwaltet; die dafür nötigen Prüfwerte speichert er 24 Monate ab der ersten Nutzung. Die Testphase ersetzt nicht das gesetzliche Widerrufsrecht für ein später gebuchtes Abo.

5. Laufzeit, Verlängerung, Kündigung
Das Abo wird monatlich im Voraus über Paddle abgerechnet und verlängert sich jeweils um einen Monat, bis es gekündigt wird. Es gibt keine Mindestlaufzeit. Kündigen können Sie jederzeit zum Ende des laufenden Abrechnungszeitraums: im Kundenkonto unter „Abo verwalten (Paddle)“, über den Link in der E-Mail von Paddle, über paddle.net, auf vendor.example über „Verträge hier kündigen“ (mit sofortiger Bestätigung) oder per E-Mail an den Support des Lizenzgebers, der die Kündigung unverzüglich an Paddle weiterleitet. Bis zum Ende des bezahlten Zeitraums bleibt die Lizenz aktiv; die Daten bleiben auf Ihren Geräten. Schlägt eine Zahlung fehl, bleibt die Lizenz bis zu 7 Tage nutzbar und wird danach gesperrt, bis die Zahlung nachgeholt ist. Einen Tarifwechsel stellt der Lizenzgeber auf Anfrage bei Paddle um; er wird ab dem nächsten Abrechnungszeitraum abgerechnet.

6. Preise und Steuern
Es gelten die Preise der Preisliste (BASIC 49 €, PROFESSIONAL 99 €, BUSINESS 199 € pro Monat). Für Verbraucher in der EU sind das Endpreise einschließlich der Umsatzsteuer ihres Landes. Paddle berechnet die anwendbare Umsatzsteuer anhand der Angaben im Bestellvorgang und zeigt den Endbetrag vor dem Bezahlen. Rechnungen stellt Paddle aus; der Lizenzgeber stellt keine eigenen Rechnungen.

7. Widerrufsrecht für Verbraucher
Verbraucher können den Abo-Vertrag binnen 14 Tagen ab Vertragsabschluss (erste Zahlung bei Paddle) ohne Angabe von Gründen widerrufen: über die Widerrufsfunktion im Paddle-Kundenportal (im Kundenkonto unter „Abo verwalten (Paddle)“), gegenüber Paddle (help@paddle.com, paddle.net) oder per E-Mail an den Lizenzgeber, der den Widerruf unverzüglich an Paddle weiterleitet. Das Widerrufsrecht erlischt nicht schon durch Herunterladen, Installieren oder Nutzen der Testphase; der Lizenzgeber behandelt das Abo wie eine Dienstleistung, das Widerrufsrecht besteht also während der gesamten 14 Tage. Bei einem wirksamen Widerruf wird der volle Betrag erstattet. Unternehmer haben kein gesetzliches Widerrufsrecht. Widerrufsbelehrung und Muster-Widerrufsformular: vendor.example, Seite „Widerruf & Kündigung“.

8. Fachliche Verantwortung
SelnoTra ist ein Hilfsmittel für Angebot, Prüfung und Arbeitsvorbereitung. Abwicklungen, Biegeprüfungen, Zeiten und Preise beruhen auf den eingelesenen Dateien und den Einstellungen des Lizenznehmers (Maschinen, Werkzeuge, Preise). Der Lizenznehmer prüft die Ergebnisse vor Angebot und Fertigung in eigener fachlicher Verantwortung. Die Freigabe an der Maschine bleibt Entscheidung des Lizenznehmers.

9. Aktualisierungen und Änderungen
Während der gesamten Laufzeit stellt der Lizenzgeber die Aktualisierungen bereit, einschließlich Sicherheitsaktualisierungen, die erforderlich sind, damit die Software vertragsgemäß bleibt. Weitergehende Änderungen nimmt er nur aus einem triftigen Grund und ohne zusätzliche Kosten vor. Beeinträchtigt eine Änderung den Zugang oder die Nutzung mehr als nur geringfügig, informiert er rechtzeitig vorher per E-Mail; Verbraucher können den Vertrag dann innerhalb von 30 Tagen kostenlos beenden (Art. 19 Richtlinie (EU) 2019/770). Änderungen dieser Bedingungen und Preisänderungen für laufende Abos werden mindestens 30 Tage vorher per E-Mail angekündigt; bis dahin kann gekündigt werden.

10. Mängel (Gewährleistung)
10.1 Verbraucher: Es gilt die gesetzliche Gewährleistung für digitale Inhalte und digitale Dienstleistungen (Art. 1701/1 bis 1701/19 des belgischen Zivilgesetzbuchs bzw. die zwingenden Vorschriften des Aufenthaltsstaats), und zwar für Vertragswidrigkeiten während der gesamten Laufzeit. Verbraucher können die Herstellung des vertragsgemäßen Zustands verlangen und, wenn das nicht gelingt, eine Preisminderung oder die Beendigung des Vertrags. Diese Bedingungen schließen diese Rechte weder aus noch schränken sie sie ein.
10.2 Unternehmer: Der Lizenzgeber behebt gemeldete, reproduzierbare Mängel in angemessener Frist durch eine neue Version; ist das nicht sofort möglich, stellt er zunächst eine zumutbare Umgehungslösung bereit. Mängel sollen möglichst bald nach ihrer Entdeckung mit Beschreibung und, soweit möglich, Beispieldatei gemeldet werden. Gelingt die Beseitigung eines erheblichen Mangels nicht in angemessener Frist, kann das Abo ohne Einhaltung einer Frist gekündigt werden; für den Zeitraum der erheblichen Beeinträchtigung wird das anteilige Entgelt über Paddle erstattet. Weitergehende gesetzliche Rechte bleiben unberührt.
10.3 Mängel melden Sie bitte direkt an den Lizenzgeber. Preisminderungen und Erstattungen erfolgen über Paddle.

11. Haftung
Der Lizenzgeber haftet unbeschränkt für Vorsatz und Arglist, für grobe Fahrlässigkeit, für Schäden aus der Verletzung von Leben, Körper oder Gesundheit sowie nach zwingendem Produkthaftungsrecht. Im Übrigen gilt bei leichter Fahrlässigkeit: Gegenüber Unternehmern ist die Haftung insgesamt auf die Abo-Entgelte begrenzt, die der Unternehmer in den zwölf Monaten vor dem schädigenden Ereignis gezahlt hat; für entgangenen Gewinn, Produktionsausfall und sonstige mittelbare Schäden oder Folgeschäden haftet der Lizenzgeber Unternehmern gegenüber bei leichter Fahrlässigkeit nicht. Bei der Verletzung wesentlicher Vertragspflichten – das sind die Bereitstellung, Freischaltung und Aktualisierung von SelnoTra im vereinbarten Umfang – gilt gegenüber Unternehmern nur diese Höchstgrenze, nicht der Ausschluss mittelbarer Schäden. Die Rechte des Lizenznehmers auf Erfüllung oder Nachbesserung, auf Kündigung und auf Erstattung der Entgelte für Zeiträume, in denen diese Pflichten nicht erfüllt wurden, bleiben unberührt. Keine Begrenzung in diesem Abschnitt stellt den Lizenzgeber von der Erfüllung dieser Pflichten frei oder beraubt den Vertrag seines Inhalts (Art. 5.89 § 1 belgisches Zivilgesetzbuch, Art. VI.91/5 Nr. 6 Wirtschaftsgesetzbuch). Gegenüber Verbrauchern haftet er bei leichter Fahrlässigkeit für den bei Vertragsschluss vorhersehbaren Schaden (Art. 5.86 und 5.87 belgisches Zivilgesetzbuch); zwingende Rechte von Verbrauchern werden nicht eingeschränkt. Schäden, die eine fachliche Prüfung der Ergebnisse (Abschnitt 8) oder eine regelmäßige Datensicherung vermieden hätte, werden als Mitverschulden nach den gesetzlichen Regeln berücksichtigt.

12. Datenschutz
Es gilt die Datenschutzerklärung auf vendor.example; eine Kurzfassung steht in der App unter „Datenschutz“.

13. Auftragsverarbeitung (Art. 28 DSGVO)
Nutzt der Lizenznehmer den Online-Kundenbereich, verarbeitet der Lizenzgeber personenbezogene Daten der Mitarbeiter und Kunden des Lizenznehmers in dessen Auftrag: Gegenstand und Zweck ist die Bereitstellung des Online-Kundenbereichs (Konten, Anfragen, Datei-Upload, Angebote, Aufträge); Art der Daten: Name, E-Mail-Adresse, Benutzername, Passwort-Hash, Anfrage- und Auftragsdaten, hochgeladene Zeichnungen; Dauer: Vertragslaufzeit bis zur Löschung. Der Lizenzgeber verarbeitet diese Daten nur auf dokumentierte Weisung des Lizenznehmers (die Funktionen der Software und seine Einstellungen), verpflichtet alle Personen mit Zugriff zur Vertraulichkeit und trifft die Sicherheitsmaßnahmen nach Art. 32 DSGVO (u. a. verschlüsselte Übertragung, Passwörter nur als Hash, verschlüsselte Sicherungen, eingeschränkte Zugriffe, Protokolle höchstens 15 Tage). Unterauftragsverarbeiter ist OVHcloud (Server in Gravelines, Frankreich); über einen neuen Unterauftragsverarbeiter informiert der Lizenzgeber mindestens 30 Tage vorher, der Lizenznehmer kann widersprechen und kündigen. Der Lizenzgeber unterstützt den Lizenznehmer bei Anfragen betroffener Personen und bei seinen Pflichten nach Art. 32 bis 36 DSGVO, meldet Verletzungen des Schutzes dieser Daten unverzüglich, löscht diese Daten nach Vertragsende oder gibt sie vorher heraus (Datenexport), soweit keine Aufbewahrungspflicht besteht, und stellt die zum Nachweis nötigen Informationen bereit und ermöglicht Überprüfungen.

14. Vertragsende, Datenexport und Löschung
Nach dem Ende des Abos bleiben die Daten in der App auf den Geräten des Lizenznehmers. Konto und Online-Daten löscht der Lizenzgeber auf Wunsch; vorher bietet er einen freiwilligen Export der Online-Daten an (ZIP-Datei). Der Export enthält keine Lizenz, keine Gerätefreischaltung und keine Testberechtigung. Innerhalb von 24 Monaten ab der ersten Nutzung der Testphase begründet weder eine Löschung noch eine neue Registrierung, eine Neuinstallation oder die Wiederherstellung exportierter Daten eine neue kostenlose Testphase.

15. Schlussbestimmungen
Es gilt belgisches Recht. Verbrauchern bleibt der Schutz der zwingenden Vorschriften des Staates erhalten, in dem sie ihren gewöhnlichen Aufenthalt haben (Art. 6 Verordnung (EG) Nr. 593/2008). Gerichtsstand für Verträge mit Unternehmern: Gerichte des Gerichtsbezirks Eupen (Belgien). Verbraucher können vor den Gerichten ihres Wohnsitzes oder des Sitzes des Lizenzgebers klagen und nur vor den Gerichten ihres Wohnsitzes verklagt werden (Art. 18 Verordnung (EU) Nr. 1215/2012). Ist eine Bestimmung unwirksam, bleiben die übrigen wirksam.
    """.trim()

    /**
     * The German fallback body for windowsPrivacy. It is built the same way as LICENCE_DE, as a
     * trimmed raw literal read through a getter, and its paragraphs are separated by single blank
     * lines. It is a separate text from privacy(), which stays a draft and is never passed through
     * compose.
     */
    val PRIVACY_DE: String
        get() = """
Verantwortlich für den Lizenzdienst: Beispiel Software, Inhaber Max Mustermann (Einzelunternehmen), Musterweg 1, 9999 Musterstadt, Belgien, E-Mail info@vendor.example. Vollständige Datenschutzerklärung (Deutsch, Englisch, Niederländisch, Französisch): vendor.example, Seite „Datenschutzerklärung“.

Auf diesem Gerät: Zeichnungen, Maße, Kunden, Kalkulationen, Angebote, Aufträge, Rechnungen und Maschinenkonfigurationen speichert die App auf diesem Gerät; sie werden nicht an uns übertragen. Lokale Benutzerkonten bleiben ebenfalls auf dem Gerät und sind vom SelnoTra-Lizenzkonto getrennt. Fotos und Dateien werden nur ausgewertet, wenn Sie sie selbst wählen.

Daten verlassen das Gerät nur bei Funktionen, die Sie selbst nutzen: Anmeldung und Lizenzprüfung, der Online-Kundenbereich (wenn Ihr Betrieb ihn nutzt) sowie Exporte, E-Mails und Übertragungen, die Sie selbst starten und mit einer Zieladresse einrichten.

Lizenzdienst: Für Registrierung und Anmeldung sendet die App Firmenname oder – bei Privatpersonen – Ihren Namen, den Namen des Administrators, die E-Mail-Adresse und das Passwort über HTTPS an den Lizenzserver; das Passwort wird nur als sicherer Hash gespeichert. Bei der Geräteaktivierung werden außerdem Plattform, Gerätekennung, Installationskennung, App-Version und Build sowie ein kryptografischer Gerätenachweis verarbeitet. Rechtsgrundlage ist die Vertragserfüllung (Art. 6 Abs. 1 lit. b DSGVO).

Online-Kundenbereich: Nutzt Ihr Betrieb ihn, speichert der Lizenzserver Konten der Mitarbeiter und Kunden des Betriebs, Anfragen mit hochgeladenen Dateien (DXF, STEP, PDF), Angebote, Entscheidungen und den Auftragsstand. Für diese Daten ist der Betrieb verantwortlich; wir verarbeiten sie nur in seinem Auftrag (Art. 28 DSGVO, siehe Lizenzbedingungen Abschnitt 13).

Speicherort: Lizenzserver und Website liegen bei OVHcloud in Gravelines, Frankreich (EU). Server-Protokolle werden nach höchstens 15 Tagen gelöscht.

Bezahlung: Abos verkauft und berechnet Paddle als Händler (Merchant of Record) und eigener Verantwortlicher – je nach Land Paddle.com Market Limited (London), Paddle.com Inc. (USA) oder Paddle.com (Canada) Ltd. Ihre Zahlungsdaten geben Sie direkt bei Paddle ein; wir erhalten sie nicht.

Speicherdauer und Löschung: Kontodaten speichern wir, solange das Kundenkonto besteht. Auf Ihren Wunsch bieten wir zuerst einen freiwilligen Export der Online-Daten Ihres Betriebs an und löschen danach innerhalb von 30 Tagen Konto, Benutzer, Geräte und die Daten des Online-Kundenbereichs. Aufbewahrt werden nur Abrechnungsdaten zum Abo ohne Name und E-Mail-Adresse (7 Jahre nach Mehrwertsteuer- und Buchführungsrecht: Art. 60 Mehrwertsteuergesetzbuch, Art. III.86/III.88 Wirtschaftsgesetzbuch; die einkommensteuerliche Pflicht nach Art. 315 Einkommensteuergesetzbuch 1992 beträgt derzeit ebenfalls 7 Jahre, länger nur im Einzelfall, z. B. während einer Steuerprüfung oder eines Rechtsstreits) und die Prüfwerte der Testphase (keine Klartexte, 24 Monate ab der ersten Nutzung, auch nach einer Löschung, danach automatisch gelöscht; innerhalb dieser Zeit ermöglicht weder eine Löschung noch eine Neuregistrierung, eine neue E-Mail-Adresse auf demselben Gerät oder eine Neuinstallation eine neue Testphase).

Die Windows-Version enthält keine Werbe-, Analyse- oder Tracking-Dienste.

Ihre Rechte: Auskunft, Berichtigung, Löschung, Einschränkung, Datenübertragbarkeit und Widerspruch (E-Mail an info@vendor.example); Beschwerde bei einer Datenschutz-Aufsichtsbehörde, für uns die belgische Datenschutzbehörde (Gegevensbeschermingsautoriteit / Autorité de protection des données).
    """.trim()
}
