package com.selnotra.app.ui

// Leerer Rückruf: ignoriert alle Argumente und liefert null.
internal object UnusedStringsAndBytes : (String, String, String, ByteArray) -> Nothing? {
    /**
     * The return type Nothing? admits only null, so every call yields null.
     */
    override fun invoke(p1: String, p2: String, p3: String, p4: ByteArray): Nothing? = null
}
