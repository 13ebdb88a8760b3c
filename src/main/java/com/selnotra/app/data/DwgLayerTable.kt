/*
 * Finds layers in raw DWG bytes at the offsets DwgEntityReader.dataStarts gives for
 * AcDbLayerTableRecord. It takes the first name-like token within 160 bytes of each offset and
 * returns the unique layers sorted by lowercase name.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.CadAci
import com.selnotra.app.domain.GeometryLayer

object DwgLayerTable {
    fun read(bytes: ByteArray): List<GeometryLayer> {
        val starts = DwgEntityReader.dataStarts(bytes, "AcDbLayerTableRecord")
        val out = mutableListOf<GeometryLayer>()
        val seen = mutableSetOf<String>()
        // Only the first 80 record offsets are scanned.
        for (start in starts.take(80)) {
            val name = firstName(bytes, start, start + 160) ?: continue
            // Duplicate names are matched ignoring case, and the first spelling is kept.
            if (!seen.add(name.uppercase())) continue
            // The colour index cycles from 1 to 6, so the seventh layer gets 1 again.
            out += GeometryLayer(name, CadAci.argb(out.size % 6 + 1), 0, CadAci.layerRole(name))
        }
        return out.sortedBy { it.name.lowercase() }
    }

    private fun firstName(bytes: ByteArray, from: Int, until: Int): String? {
        val buffer = StringBuilder()
        for (i in from until minOf(bytes.size, until)) {
            val c = bytes[i].toInt() and 0xff
            val ok = c in 65..90 || c in 97..122 || c in 48..57 || c == '_'.code || c == '-'.code
            if (ok) {
                buffer.append(c.toChar())
            } else if (buffer.isNotEmpty()) {
                val text = buffer.toString()
                // A run such as "12" is dropped because it has no letter, while "A1" is returned.
                if (text.length >= 2 && text.any { it.isLetter() }) return text
                buffer.clear()
            }
        }
        // A run that reaches the end of the window needs only two characters, not a letter.
        return buffer.toString().takeIf { it.length >= 2 }
    }
}
