/*
 * Orders strings ascending by their lowercased form, so case is ignored.
 */
package com.selnotra.app.ui

/** 大文字・小文字を無視した昇順 */
internal class CaseInsensitiveComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(a.lowercase(), b.lowercase())
}
