/*
 * Imports an order CSV into the offline store and then writes reports, with file copying supplied
 * as a lambda that bundles each source with its CAD companions.
 */
package com.selnotra.desktop

import com.selnotra.app.data.CadCompanionFiles
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.OrderImport
import java.io.File

/**
 * Tuo tilauksen CSV:stä ja kirjoittaa raportit; kaikki virheet palautetaan [Result]-arvona.
 */
internal suspend fun loadOrderOutcome(
    csv: File,
    store: OfflineStore,
    dataRoot: File,
): Result<Pair<OrderImport.Result, File?>> = runCatching {
    val result = OrderImport.run(csv, store) { source -> copyImportBundle(dataRoot, source) }
    // writeReports runs only after run returns, and runCatching turns a throw from either call
    // into a failure.
    result to OrderImport.writeReports(result)
}

// Kopioi lähdetiedoston ja sen CAD-sisartiedostot omaan import-kansioonsa.
internal fun copyImportBundle(dataRoot: File, source: File): File {
    // A nanoTime folder per call keeps copies of equally named files apart.
    val folder = File(importDir(dataRoot), System.nanoTime().toString()).also { it.mkdirs() }
    val target = File(folder, safeName(source.name))
    source.copyTo(target, overwrite = true)
    CadCompanionFiles.siblingsToImport(source).forEach { sibling ->
        sibling.copyTo(File(folder, safeName(sibling.name)), overwrite = true)
    }
    // The caller gets the copied main file, not the original source.
    return target
}
