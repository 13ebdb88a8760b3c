package com.selnotra.app.data

import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.KFactorRule
import java.io.File

/**
 * The one entry of every import: picks the analyzer by the file's extension.
 * Never throws; an unsupported or unreadable file gives an unsupported analysis with its message.
 * `analyzeAsync` blocks despite its name (callers move it off the UI thread themselves).
 */
object CadAnalyzer {

    fun analyzeAsync(file: File): GeometryAnalysis = analyze(file, "", null)

    /** [choices] = the user's line choices, `"<rowKey>=<E|X>^..."`; only DXF-based formats use them. */
    fun analyzeWithLineChoices(file: File, choices: String): GeometryAnalysis = analyze(file, choices, null)

    /** [kFactor] = the K the unfolding should use; formats that don't unfold ignore it. */
    fun analyzeWithKFactor(file: File, kFactor: Double): GeometryAnalysis = analyze(file, "", kFactor)

    private fun analyze(file: File, choices: String, kFactor: Double?): GeometryAnalysis {
        val ext = file.extension.lowercase()
        if (!file.isFile) return unsupported(ext, "Datei nicht gefunden: ${file.name}")
        return try {
            when (ext) {
                "dxf" -> DxfAnalyzer.analyze(file, choices)
                "step", "stp", "ste" -> CadCoreBridge.analyze(file, kFactor ?: KFactorRule.STANDARD)
                "pdf" -> DesktopPdfAnalyzer.analyze(file)
                "jpg", "jpeg", "png" -> DesktopDrawingOcr.readImage(file) ?: unsupported(ext, "Bild ${file.name} konnte nicht gelesen werden")
                "dwg" -> DwgAnalyzer.analyze(file)
                else -> unsupported(ext, "Dateiformat .$ext wird nicht unterstützt")
            }
        } catch (e: Throwable) {
            if (e is VirtualMachineError) throw e
            unsupported(ext, "${file.name} konnte nicht gelesen werden: ${e.message ?: e::class.simpleName}")
        }
    }

    private fun unsupported(ext: String, message: String) =
        GeometryAnalysis(ext.uppercase(), 0.0, 0.0, 0, 0, 0, false, message)
}
