package com.selnotra.app.data

import java.text.Bidi

/**
 * Prepares text for PDF output: Arabic letters are replaced by their
 * contextual presentation forms (including the lam + alef ligature), and
 * mixed-direction text is reordered into visual left-to-right order, with
 * paired brackets mirrored inside right-to-left runs. Format characters
 * are removed from the result.
 */
object PdfTextLayout {

    /** [isolated, final, initial, medial] presentation forms for one letter. */
    private val FORMS = mapOf(
        'ء' to intArrayOf(0xFE80, 0, 0, 0),
        'آ' to intArrayOf(0xFE81, 0xFE82, 0, 0),
        'أ' to intArrayOf(0xFE83, 0xFE84, 0, 0),
        'ؤ' to intArrayOf(0xFE85, 0xFE86, 0, 0),
        'إ' to intArrayOf(0xFE87, 0xFE88, 0, 0),
        'ئ' to intArrayOf(0xFE89, 0xFE8A, 0xFE8B, 0xFE8C),
        'ا' to intArrayOf(0xFE8D, 0xFE8E, 0, 0),
        'ب' to intArrayOf(0xFE8F, 0xFE90, 0xFE91, 0xFE92),
        'ة' to intArrayOf(0xFE93, 0xFE94, 0, 0),
        'ت' to intArrayOf(0xFE95, 0xFE96, 0xFE97, 0xFE98),
        'ث' to intArrayOf(0xFE99, 0xFE9A, 0xFE9B, 0xFE9C),
        'ج' to intArrayOf(0xFE9D, 0xFE9E, 0xFE9F, 0xFEA0),
        'ح' to intArrayOf(0xFEA1, 0xFEA2, 0xFEA3, 0xFEA4),
        'خ' to intArrayOf(0xFEA5, 0xFEA6, 0xFEA7, 0xFEA8),
        'د' to intArrayOf(0xFEA9, 0xFEAA, 0, 0),
        'ذ' to intArrayOf(0xFEAB, 0xFEAC, 0, 0),
        'ر' to intArrayOf(0xFEAD, 0xFEAE, 0, 0),
        'ز' to intArrayOf(0xFEAF, 0xFEB0, 0, 0),
        'س' to intArrayOf(0xFEB1, 0xFEB2, 0xFEB3, 0xFEB4),
        'ش' to intArrayOf(0xFEB5, 0xFEB6, 0xFEB7, 0xFEB8),
        'ص' to intArrayOf(0xFEB9, 0xFEBA, 0xFEBB, 0xFEBC),
        'ض' to intArrayOf(0xFEBD, 0xFEBE, 0xFEBF, 0xFEC0),
        'ط' to intArrayOf(0xFEC1, 0xFEC2, 0xFEC3, 0xFEC4),
        'ظ' to intArrayOf(0xFEC5, 0xFEC6, 0xFEC7, 0xFEC8),
        'ع' to intArrayOf(0xFEC9, 0xFECA, 0xFECB, 0xFECC),
        'غ' to intArrayOf(0xFECD, 0xFECE, 0xFECF, 0xFED0),
        'ف' to intArrayOf(0xFED1, 0xFED2, 0xFED3, 0xFED4),
        'ق' to intArrayOf(0xFED5, 0xFED6, 0xFED7, 0xFED8),
        'ك' to intArrayOf(0xFED9, 0xFEDA, 0xFEDB, 0xFEDC),
        'ل' to intArrayOf(0xFEDD, 0xFEDE, 0xFEDF, 0xFEE0),
        'م' to intArrayOf(0xFEE1, 0xFEE2, 0xFEE3, 0xFEE4),
        'ن' to intArrayOf(0xFEE5, 0xFEE6, 0xFEE7, 0xFEE8),
        'ه' to intArrayOf(0xFEE9, 0xFEEA, 0xFEEB, 0xFEEC),
        'و' to intArrayOf(0xFEED, 0xFEEE, 0, 0),
        'ى' to intArrayOf(0xFEEF, 0xFEF0, 0, 0),
        'ي' to intArrayOf(0xFEF1, 0xFEF2, 0xFEF3, 0xFEF4),
    )

    /** [isolated, final] forms for the lam + alef ligature. */
    private val LAM_ALEF = mapOf(
        'آ' to intArrayOf(0xFEF5, 0xFEF6),
        'أ' to intArrayOf(0xFEF7, 0xFEF8),
        'إ' to intArrayOf(0xFEF9, 0xFEFA),
        'ا' to intArrayOf(0xFEFB, 0xFEFC),
    )

    // Kashida: has no presentation forms of its own but joins on both sides.
    private const val TATWEEL = 'ـ'

    // Paired characters swapped inside right-to-left runs.
    private val MIRROR = mapOf(
        '(' to ')', ')' to '(',
        '[' to ']', ']' to '[',
        '{' to '}', '}' to '{',
        '<' to '>', '>' to '<',
        '«' to '»', '»' to '«',
    )

    // Arabic combining marks, skipped when looking for a letter's neighbours.
    private fun transparent(c: Char) =
        c.code in 0x64B until 0x660 || c.code == 0x670 || c.code in 0x6D6 until 0x6EE

    // A character that can join the letter following it: kashida, or a letter
    // that has an initial form.
    private fun dual(c: Char): Boolean {
        if (c == TATWEEL) return true
        val f = FORMS[c] ?: return false
        // A zero initial form marks a letter that never joins the next one, such as ا or د.
        return f[2] != 0
    }

    // A character that can join the letter before it.
    private fun joins(c: Char) = c == TATWEEL || FORMS.containsKey(c)

    /**
     * True when the text contains a strong right-to-left character
     * (Hebrew or Arabic directionality).
     */
    fun hasRtl(text: String): Boolean = text.any {
        when (Character.getDirectionality(it)) {
            Character.DIRECTIONALITY_RIGHT_TO_LEFT,
            Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC,
            -> true
            else -> false
        }
    }

    fun shape(text: String): String {
        // Returns the same string when it holds none of the letters in FORMS.
        if (text.none { FORMS.containsKey(it) }) return text

        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val f = FORMS[c]
            if (f == null) {
                out.append(c); i++; continue
            }

            // Combining marks are skipped, so a vowel mark between two letters does not break
            // their joining.
            val prev = shapeNeighbour(text, i, -1)
            val joinsPrev = prev != null && dual(prev)
            val next = shapeNeighbour(text, i, +1)

            // Lam followed by an alef variant, with marks skipped, becomes one ligature, which has
            // only isolated and final forms.
            if (c == 'ل' && next != null && LAM_ALEF.containsKey(next)) {
                val f2 = LAM_ALEF[next]!!
                // The final form is used when the preceding letter joins forward, e.g. ب then لا
                // gives 0xFEFC.
                out.appendCodePoint(f2[if (joinsPrev) 1 else 0])
                // Skip past the alef that was merged into the ligature.
                var j = i + 1
                // Walks to the alef found by shapeNeighbour, so any combining marks between lam
                // and alef are not written out.
                while (j < text.length && !(next != null && text[j] == next)) j++
                i = j + 1
                continue
            }

            // The next letter must accept a join from behind, so a space or digit after the letter
            // leaves it unjoined.
            val joinsNext = dual(c) && next != null && joins(next)
            // Falls back when a form is missing: a letter joined on both sides without a medial
            // form, such as د, takes its final form.
            val formIdx = when {
                joinsPrev && joinsNext && f[3] != 0 -> 3 // medial
                joinsPrev && f[1] != 0 -> 1 // final
                joinsNext && f[2] != 0 -> 2 // initial
                else -> 0 // isolated
            }
            out.appendCodePoint(f[formIdx])
            i++
        }
        return out.toString()
    }

    fun visual(text: String, rtlBase: Boolean = false): String {
        val shaped = shape(text)
        if (!hasRtl(shaped)) return invisibleOut(shaped)

        // Without rtlBase, the first strong character sets the paragraph direction, left-to-right
        // when there is none.
        val bidi = Bidi(shaped, if (rtlBase) Bidi.DIRECTION_RIGHT_TO_LEFT else Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        if (bidi.isLeftToRight) return invisibleOut(shaped)

        val n = bidi.runCount
        val levels = ByteArray(n) { bidi.getRunLevel(it).toByte() }
        val runs = arrayOfNulls<Any>(n)
        for (li in 0 until n) {
            val sub = shaped.substring(bidi.getRunStart(li), bidi.getRunLimit(li))
            // reorderVisually moves whole runs only, so characters inside odd-level runs are
            // reversed here first.
            runs[li] = if (bidi.getRunLevel(li) % 2 == 1) {
                reverseKeepingMarks(sub).map { MIRROR[it] ?: it }.joinToString("")
            } else sub
        }
        Bidi.reorderVisually(levels, 0, runs, 0, n)
        // Format characters are removed only after the bidi pass, so directional controls still
        // affect the levels.
        return invisibleOut(runs.joinToString("") { it as String })
    }

    /**
     * Drops every Cf-category (format) character, such as ZWJ, ZWNJ, BOM
     * and the bidi controls.
     */
    fun invisibleOut(text: String): String {
        if (text.none { Character.getType(it) == Character.FORMAT.toInt() }) return text
        return text.filterNot { Character.getType(it) == Character.FORMAT.toInt() }
    }

    // Reverses the text while keeping each combining mark after the letter it belongs to.
    private fun reverseKeepingMarks(s: String): String {
        val out = StringBuilder()
        var end = s.length
        while (end > 0) {
            var start = end - 1
            while (start > 0 && transparent(s[start])) start--
            out.append(s, start, end)
            end = start
        }
        return out.toString()
    }

    /**
     * Returns null at either end of the text.
     */
    private fun shapeNeighbour(text: String, from: Int, step: Int): Char? {
        var k = from + step
        while (k in text.indices) {
            if (!transparent(text[k])) return text[k]
            k += step
        }
        return null
    }

}
