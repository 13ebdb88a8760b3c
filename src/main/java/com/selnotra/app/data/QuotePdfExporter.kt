package com.selnotra.app.data

import java.nio.CharBuffer
import java.nio.charset.Charset
import java.text.Normalizer

/** Teilt vor und nach freistehenden Trennern („ · ", „ - ", „, "); die Trenner bleiben als eigene Teile erhalten. */
private val DESCRIPTION_PARTS = """(?<= · | - |, )|(?= · | - |, )""".toRegex()

private val WIN_ANSI: Charset = Charset.forName("windows-1252")

/** PDF-Rohstring: Klammern und Backslash maskieren, Zeilenumbrüche als Leerzeichen, Umlaute als WinAnsi-Oktalcodes. */
private fun pdfEscape(text: String): String = buildString {
    text.forEach { char ->
        when (char) {
            '\\' -> append("\\\\")
            '(' -> append("\\(")
            ')' -> append("\\)")
            '\n', '\r' -> append(' ')
            else -> {
                val code = winAnsiByte(char)
                if (code in 32..126) {
                    append(code.toChar())
                } else {
                    // Bytes outside printable ASCII become three-digit octal escapes, e.g. 'ä'
                    // (228) is written as \344.
                    append('\\').append(code.toString(8).padStart(3, '0'))
                }
            }
        }
    }
}

/**
 * Common characters map directly to their windows-1252 byte; anything else goes through the
 * encoder fallback.
 */
private fun winAnsiByte(char: Char): Int = when {
    char.code in 32..126 -> char.code
    char == '€' -> 128
    char == '•' -> 149
    char == '–' || char == '—' -> 150
    char == 'ß' -> 223
    char == 'Ä' -> 196
    char == 'Ö' -> 214
    char == 'Ü' -> 220
    char == 'ä' -> 228
    char == 'ö' -> 246
    char == 'ü' -> 252
    char == '°' -> 176
    char == '³' -> 179
    char == '²' -> 178
    char == '×' -> 215
    char == '·' -> 183
    else -> winAnsiFallback(char)
}

private fun winAnsiFallback(char: Char): Int {
    val encoder = WIN_ANSI.newEncoder()
    // Masked with 0xFF because the encoded byte is signed, so values stay in 0..255.
    if (encoder.canEncode(char)) return encoder.encode(CharBuffer.wrap(charArrayOf(char))).get().toInt() and 0xFF
    // Nicht kodierbar: Buchstaben ohne Zerlegung direkt ersetzen, sonst der
    // lateinische Grundbuchstabe aus der NFD-Zerlegung, sonst „?".
    return when (char) {
        'Đ' -> 'D'.code
        'đ' -> 'd'.code
        'Ł' -> 'L'.code
        'ł' -> 'l'.code
        'ı' -> 'i'.code
        'ħ' -> 'h'.code
        else -> {
            val base = Normalizer.normalize(char.toString(), Normalizer.Form.NFD).firstOrNull()
            // 'A'..'z' also spans punctuation, hence the isLetter check; e.g. 'ő' reduces to 'o'.
            if (base != null && base in 'A'..'z' && base.isLetter()) base.code else '?'.code
        }
    }
}
