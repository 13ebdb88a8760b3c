package com.selnotra.app.data

import com.selnotra.app.domain.BomApply
import com.selnotra.app.domain.BomImport
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.OrderPosition
import com.selnotra.app.domain.OrderQuote
import com.selnotra.app.domain.OrderReport
import com.selnotra.app.domain.OrderTotal
import com.selnotra.app.domain.QuoteCalculator
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuotePipeline
import com.selnotra.desktop.mimeFromName
import java.io.File

/**
 * Auftrag aus einer Stückliste (CSV): jede Zeile sucht ihre Bauteil-Datei im Ordner der Liste,
 * die Datei wird kopiert, analysiert und mit den Mengen der Liste bepreist; der Auftrag
 * summiert die Positionen (OrderQuote). Zeilen ohne Datei bleiben offen.
 */
object OrderImport {

    /** [order] = Auftragsnummer der Liste, sonst ihr Dateiname; [folder] nimmt die Berichte auf. */
    data class Result(
        val order: String,
        val positions: List<OrderPosition>,
        val total: OrderTotal,
        val folder: File,
    )

    /** [copy] übernimmt eine Datei (samt Begleitdateien) in den Datenordner und gibt die Kopie zurück. */
    fun run(csv: File, store: OfflineStore, copy: (File) -> File): Result {
        val lines = BomImport.parse(BomImport.decode(csv.readBytes()))
        val dir = csv.absoluteFile.parentFile
        val names = dir.list()?.sorted().orEmpty()
        val rules = store.loadPricing()
        val machines = store.loadMachines()
        val tools = store.loadTools()
        val positions = lines.map { line ->
            val name = BomImport.fileFor(line, names)
                ?: return@map OrderPosition(line, "", null, null, null, listOf("Keine Datei zur Position gefunden"))
            val target = copy(File(dir, name))
            val asset = ImportedAsset(
                name, target.absolutePath, mimeFromName(name), target.length(),
                CadAnalyzer.analyzeAsync(target), bomLine = line,
            )
            val (draft, notes) = BomApply.apply(QuotePipeline.applyImport(QuoteDraft(), asset), line)
            val (result, fixed) = QuoteCalculator.calculate(draft, rules, machines, tools)
            OrderPosition(line, name, draft, result, fixed, notes)
        }
        val order = lines.firstOrNull { it.orderNumber.isNotBlank() }?.orderNumber ?: csv.nameWithoutExtension
        return Result(order, positions, OrderQuote.total(positions, rules.vatPercent), copy(csv).parentFile)
    }

    /** Schreibt Auftrag.csv und Auftrag.html neben die übernommene Liste; die HTML-Übersicht wird geöffnet. */
    fun writeReports(result: Result): File? {
        File(result.folder, "Auftrag.csv").writeText(OrderReport.csv(result.order, result.positions, result.total))
        val html = File(result.folder, "Auftrag.html")
        html.writeText(OrderReport.html(result.order, result.positions, result.total))
        return html
    }
}
