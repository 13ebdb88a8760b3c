package com.selnotra.app.domain

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Positionsdaten je Datei fuer eine Mehrdatei-Anfrage: Kernlogik ohne
 * Android-Abhaengigkeit.
 *
 * - JSON-Formen: Auftrag und Vorgangsspeicher (plus SHA-256 der zugehoerigen Datei,
 *   lokaler Pfad und Kontrollzeile).
 * - Pruefung der Positionen vor dem Absenden.
 * - Posten-Beschreibungen und Abrechnungszeilen (Netto/Umsatzsteuer) aus den Bruttowerten.
 */
object OrderPositions {

    /** Hoechstzahl der Dateien je Anfrage. */
    const val MAX = 20

    /** Bruttosumme aller Positionen; null, sobald eine Position keinen Wert hat. */
    fun total(positions: List<FilePosition>): Long? {
        // A single unpriced position makes the whole total unknown, so the fallback to 0 in the
        // sum is never used.
        if (positions.isEmpty() || positions.any { it.lineGrossCents == null }) return null
        return positions.sumOf { it.lineGrossCents ?: 0L }
    }

    /**
     * Probleme, die ein Absenden verhindern (leer = sendbar): Dateizahl, Doppelte,
     * fehlende oder ueberzaehlige Positionen, Datei-Stand, Material/Dicke und Stueckzahl.
     */
    fun problems(
        positions: List<FilePosition>,
        files: Map<String, String>
    ): List<String> = buildList {
        if (positions.size > MAX) add("Höchstens $MAX Dateien je Anfrage.")
        val names = positions.map { it.fileName.lowercase() }
        if (names.size != names.toSet().size) add("Eine Datei ist mehrfach als Position eingetragen.")
        val fileNames = files.keys.map { it.lowercase() }
        // The names are compared as sets, so a file without a position and a position without a
        // file both raise this message.
        if (fileNames.toSet() != names.toSet()) add("Jede Datei braucht genau eine Position.")
        positions.forEach { p ->
            val hash = files.entries.firstOrNull { it.key.equals(p.fileName, true) }?.value
            // The hash is only checked when the position has one and the file is in the map.
            // Otherwise no change is reported.
            if (p.fileSha256.isNotBlank() && hash != null && !hash.equals(p.fileSha256, true)) {
                add("Die Datei einer Position wurde nach der Prüfung verändert.")
            }
            if (p.material.isBlank() || p.thicknessMm.isBlank()) {
                add("Material und Dicke fehlen bei einer Position.")
            }
            if (p.quantity < 1) add("Die Stückzahl einer Position fehlt.")
        }
    }.distinct()

    /** Eine Position setzen - vorhandene derselben Datei (Gross-/Kleinschreibung egal) ersetzen. */
    fun upsert(positions: List<FilePosition>, position: FilePosition): List<FilePosition> {
        val i = positions.indexOfFirst { it.fileName.equals(position.fileName, true) }
        // Only the first match is replaced, and the order of the list is kept.
        return if (i < 0) positions + position else positions.toMutableList().apply { set(i, position) }
    }

    /** Eine Position entfernen (Gross-/Kleinschreibung egal). */
    fun remove(positions: List<FilePosition>, fileName: String): List<FilePosition> =
        positions.filterNot { it.fileName.equals(fileName, true) }

    /** Auftragsform einer Position (Hash/Pfad bleiben lokal). */
    fun toJson(p: FilePosition): JSONObject = JSONObject().apply {
        put("fileName", p.fileName)
        put("material", p.material)
        put("thicknessMm", p.thicknessMm)
        put("quantity", p.quantity)
        // The operations are capped at 12 entries of 60 characters each, and the note at 500
        // characters. The hash, path and check line are left out of the order form.
        if (p.operations.isNotEmpty()) put("operations", JSONArray(p.operations.map { it.take(60) }.take(12)))
        p.lineGrossCents?.let { put("lineGrossCents", it) }
        if (p.note.isNotBlank()) put("note", p.note.take(500))
    }

    /** Position aus Auftrags- oder Speicherform lesen; ohne Dateinamen null. */
    fun fromJson(o: JSONObject): FilePosition? {
        val name = o.optString("fileName")
        if (name.isBlank()) return null
        return FilePosition(
            fileName = name,
            fileSha256 = o.optString("fileSha256"),
            localPath = o.optString("localPath"),
            material = o.optString("material"),
            thicknessMm = o.optString("thicknessMm"),
            quantity = o.optInt("quantity"),
            operations = o.optJSONArray("operations")?.let { a ->
                List(a.length()) { i -> a.optString(i) }.filter { it.isNotBlank() }
            } ?: emptyList(),
            lineGrossCents = if (o.has("lineGrossCents")) o.optLong("lineGrossCents") else null,
            checkLine = o.optString("checkLine"),
            note = o.optString("note")
        )
    }

    /** Vorgangsspeicherform: Auftragsform plus Datei-Hash, lokaler Pfad und Kontrollzeile. */
    fun storeJson(p: FilePosition): JSONObject = toJson(p)
        .put("fileSha256", p.fileSha256)
        .put("localPath", p.localPath)
        .put("checkLine", p.checkLine)

    /** An den Vorgangsdaten-Eintrag anhaengen - ohne Positionen bleibt der Eintrag unveraendert. */
    fun put(target: JSONObject, positions: List<FilePosition>) {
        // With no positions, no key is written, so read() returns an empty list for this entry.
        if (positions.isNotEmpty()) {
            target.put("positions", JSONArray().apply { positions.forEach { put(storeJson(it)) } })
        }
    }

    /** Aus Vorgangsdaten-Eintrag lesen (ohne "positions" leere Liste: "kein Mehrdateien-Vorgang"). */
    fun read(item: JSONObject?): List<FilePosition> {
        val a = item?.optJSONArray("positions") ?: return emptyList()
        // Entries that are not objects, or that have a blank file name, are dropped.
        return List(a.length()) { i -> a.optJSONObject(i)?.let(::fromJson) }.filterNotNull()
    }

    /** Position aus einem fertig berechneten Auftrag. */
    fun of(draft: QuoteDraft, result: QuoteResult, fileSha256: String, priced: Boolean, checkLine: String): FilePosition {
        // Gravur zaehlt, sobald irgendein Gravurelement vorhanden ist.
        val work = EngravingWork.of(draft)
        val engraved = work.lineCount + work.contourCount + work.markCount + work.areaCount +
            work.textCount + work.unmeasured > 0
        val scope = draft.processScope
        return FilePosition(
            fileName = File(draft.localFilePath).name.ifBlank { draft.fileName },
            fileSha256 = fileSha256,
            localPath = draft.localFilePath,
            material = draft.material,
            thicknessMm = draft.thicknessMm,
            quantity = draft.quantity.trim().toIntOrNull() ?: 0,
            operations = listOfNotNull(
                "Laserschneiden".takeIf { scope.includesCut || scope == ProcessScope.UNKNOWN },
                "Kanten".takeIf { scope.includesBend && QuoteCalculator.bendPossible(draft) },
                "Gravur".takeIf { engraved }
            ),
            lineGrossCents = if (priced) result.grossCents else null,
            checkLine = checkLine
        )
    }

    /**
     * Position des aktuell offenen Zuschnitts in der Liste (-1 ohne Treffer): lokaler Pfad
     * vor SHA-256 vor Dateiname. Nur wenn die Datei die Hauptdatei ist (`filePath ==
     * primaryPath`), gilt zuletzt noch eine Position, auf deren Namen der Hauptdateiname endet.
     */
    fun indexFor(
        positions: List<FilePosition>,
        filePath: String,
        primaryPath: String,
        fileSha256: String = ""
    ): Int {
        if (filePath.isBlank()) return -1
        val name = File(filePath).name
        val primary = File(primaryPath).name
        // Matches are tried in a fixed order: exact local path, then SHA-256, then file name, and
        // finally a name suffix, but only for the primary file. For example, primary
        // "12_bracket.dxf" matches a position named "bracket.dxf".
        return positions.indexOfFirst { it.localPath.isNotBlank() && it.localPath == filePath }
            .takeIf { it >= 0 }
            ?: if (fileSha256.isNotBlank())
                positions.indexOfFirst { it.fileSha256.equals(fileSha256, true) }.takeIf { it >= 0 }
                    ?: positions.indexOfFirst { it.fileName.equals(name, true) }.takeIf { it >= 0 }
                        ?: if (filePath == primaryPath) positions.indexOfFirst {
                            primary.endsWith(it.fileName, ignoreCase = true)
                        } else -1
            else positions.indexOfFirst { it.fileName.equals(name, true) }.takeIf { it >= 0 }
                ?: if (filePath == primaryPath) positions.indexOfFirst {
                    primary.endsWith(it.fileName, ignoreCase = true)
                } else -1
    }

    /**
     * Listenposition mit aktuellem Zuschnitt synchronisieren (Parameter, Menge, Positionspreis).
     * Ungueltiger Index laesst die Liste unveraendert; leere bzw. nicht positive Werte lassen
     * den bisherigen Wert stehen.
     */
    fun withFile(
        positions: List<FilePosition>,
        index: Int,
        material: String,
        thicknessMm: String,
        quantity: Int?,
        lineGrossCents: Long?
    ): List<FilePosition> {
        if (index !in positions.indices) return positions
        return positions.toMutableList().apply {
            val p = positions[index]
            set(index, p.copy(
                material = material.ifBlank { p.material },
                thicknessMm = thicknessMm.ifBlank { p.thicknessMm },
                quantity = quantity?.takeIf { it > 0 } ?: p.quantity,
                lineGrossCents = lineGrossCents?.takeIf { it > 0L } ?: p.lineGrossCents
            ))
        }
    }

    /** Abrechnungszeile einer Position: Beschreibung, Netto und Umsatzsteuer in Cent. */
    data class Line(val description: String, val netCents: Long, val vatCents: Long) {
        val grossCents: Long get() = netCents + vatCents
    }

    /** Umsatzsteuer eines Nettobetrags bei einem Satz in Basispunkten, kaufmaennisch gerundet. */
    fun lineVat(netCents: Long, basisPoints: Int): Long = (netCents * basisPoints + 5_000L) / 10_000L

    /**
     * Abrechnungszeilen aus den gespeicherten Positionswerten: Netto wird so bestimmt, dass
     * netto + gerundete Umsatzsteuer dem gespeicherten Brutto moeglichst nahe kommt.
     * null, sobald eine Position ohne Wert ist oder der Satz nicht endlich bzw. negativ ist.
     */
    fun lines(positions: List<FilePosition>, vatPercent: Double): List<Line>? {
        if (positions.isEmpty() || positions.any { it.lineGrossCents == null }) return null
        if (!vatPercent.isFinite() || vatPercent < 0.0) return null
        // The rate is rounded to whole basis points, so any precision finer than 0.01 % is
        // dropped.
        val rate = Math.round(vatPercent * 100.0).toInt()
        return positions.mapIndexed { i, p ->
            val gross = p.lineGrossCents ?: 0L
            // The rate is in basis points, so 19.0 % becomes 1900. For a gross of 11900 the guess
            // is 11900 * 10000 / 11900 = 10000.
            val guess = Math.round(gross * 10_000.0 / (10_000 + rate))
            // Rounding the VAT can make a neighbouring net value hit the stored gross more
            // closely, so the three values on each side of the guess are tried. Only positive
            // values count, and the guess is kept when none is left.
            val net = (guess - 3..guess + 3).filter { it > 0L }
                .minByOrNull { kotlin.math.abs(it + lineVat(it, rate) - gross) } ?: guess
            Line(describe(i, p), net, lineVat(net, rate))
        }
    }

    /** Bruttowerte der Zeilen in die Positionen uebernehmen; bei abweichender Anzahl unveraendert. */
    fun withLineGross(positions: List<FilePosition>, lines: List<Line>): List<FilePosition> {
        if (lines.size != positions.size) return positions
        // Positions and lines are paired by their index.
        return positions.zip(lines) { p, l -> p.copy(lineGrossCents = l.grossCents) }
    }

    /**
     * The index is zero-based, so the first position is shown as "Pos. 1". The whole text is cut
     * to 180 characters.
     */
    fun describe(index: Int, p: FilePosition): String =
        ("Pos. ${index + 1}: ${p.fileName} - ${p.material} ${p.thicknessMm} mm - ${p.quantity} Stk" +
            p.operations.takeIf { it.isNotEmpty() }?.joinToString(", ", " - ").orEmpty()).take(180)
}
