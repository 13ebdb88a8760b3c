package com.selnotra.app.ui

// Leerer Rückruf: ignoriert alle Argumente und liefert null.
internal object UnusedFourStrings : (String, String, String, String) -> Nothing? {
    /**
     * Nothing? admits only null, and the arguments are never read.
     */
    override fun invoke(p1: String, p2: String, p3: String, p4: String): Nothing? = null
}
