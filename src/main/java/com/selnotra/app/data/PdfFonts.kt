package com.selnotra.app.data

/** Global aktive Dokumentenschriften für den PDF-Export. Schlägt der Provider
 *  fehl, liefert [current] null. */
object PdfFonts {
    @Volatile
    var provider: (() -> PdfFontChain)? = null
    /**
     * The provider runs on every call, and any exception it throws yields null.
     */
    fun current(): PdfFontChain? = runCatching { provider?.invoke() }.getOrNull()
}
