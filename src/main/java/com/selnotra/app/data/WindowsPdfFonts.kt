package com.selnotra.app.data

import java.io.File

/**
 * Dokumentenschriften aus dem Windows-Schriftordner: Arial, dann Segoe UI und
 * Tahoma als Fallback. Fehlt der Ordner oder Arial, wirft [chain], und der
 * PDF-Export bleibt bei Helvetica/WinAnsi.
 */
object WindowsPdfFonts {
    private val REGULAR = listOf("arial.ttf", "segoeui.ttf", "tahoma.ttf")
    private val BOLD = listOf("arialbd.ttf", "segoeuib.ttf", "tahomabd.ttf")

    // Loaded once; the provider asks for the chain at every export.
    private val loaded: Result<PdfFontChain> by lazy {
        runCatching {
            val folder = File(System.getenv("WINDIR") ?: "C:\\Windows", "Fonts")
            fun family(names: List<String>) = names.map { File(folder, it) }.filter { it.isFile }
                .mapNotNull { runCatching { TrueTypeFont.load(it) }.getOrNull() }
            PdfFontChain(family(REGULAR), family(BOLD))
        }
    }

    fun chain(): PdfFontChain = loaded.getOrThrow()
}
