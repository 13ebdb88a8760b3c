/*
 * Pulls text out of raw PDF bytes by scanning for "stream" … "endstream" pairs and inflating
 * Flate-compressed payloads. Each stream's kind is guessed only from the up to 480 bytes before
 * its keyword. inflate returns the raw file text followed by every inflated stream. inflateStreams
 * returns only streams that look like drawing content and skips images and fonts. Within each
 * call, all streams draw on one decoding budget, and a stream that would overrun the remaining
 * budget is dropped whole.
 */
package com.selnotra.app.data

import java.io.ByteArrayOutputStream
import java.util.zip.Inflater
import kotlin.math.max

object PdfStreamDecoder {
    private val STREAM = "stream".toByteArray(Charsets.US_ASCII)
    private val ENDSTREAM = "endstream".toByteArray(Charsets.US_ASCII)
    /**
     * ISO-8859-1 maps one byte to one character, so this budget of 64 MiB counts decoded bytes and
     * characters alike.
     */
    private const val MAX_INFLATED_BYTES = 64 * 1024 * 1024

    /**
     * Works on already decoded text: an image subtype, or an XObject named Im plus digits painted
     * with Do, counts as an image PDF.
     */
    fun isImagePdf(raw: String): Boolean =
        raw.contains("/Subtype /Image", ignoreCase = true) ||
            Regex("""/Im\d+\s+Do""").containsMatchIn(raw)

    /** Hängt die dekomprimierten Flate-Streams an den Roh-Text des PDFs an. */
    fun inflate(bytes: ByteArray): String {
        val base = String(bytes, Charsets.ISO_8859_1)
        val out = StringBuilder(base.length + 1024)
        out.append(base)
        // Each successful inflate lowers the budget by its length. Once it reaches zero, later
        // streams are skipped, but the scan still runs to the end.
        var budget = MAX_INFLATED_BYTES
        var idx = 0
        while (idx < bytes.size) {
            val start = indexOf(bytes, STREAM, idx) ?: break
            var dataStart = start + STREAM.size
            // Skips a CR, an LF or a CRLF after the keyword so that the payload starts at its
            // first data byte.
            if (dataStart < bytes.size && bytes[dataStart] == '\r'.code.toByte()) dataStart++
            if (dataStart < bytes.size && bytes[dataStart] == '\n'.code.toByte()) dataStart++
            val end = indexOf(bytes, ENDSTREAM, dataStart) ?: break
            // The window is clamped at offset 0 for streams near the file start and may also
            // contain text of a preceding object.
            val headerWindow = String(
                bytes.copyOfRange(max(0, start - 480), start),
                Charsets.ISO_8859_1,
            )
            val isFlate = headerWindow.contains("FlateDecode", ignoreCase = true) ||
                headerWindow.contains("/Flate", ignoreCase = true)
            if (isFlate) {
                val payload = bytes.copyOfRange(dataStart, end)
                inflateBytes(payload, budget)?.let {
                    budget -= it.length
                    out.append('\n').append(it)
                }
            }
            // Resumes after this endstream so that its "stream" suffix is not matched as a new
            // start.
            idx = end + ENDSTREAM.size
        }
        return out.toString()
    }

    /** Nur Content-Streams (ohne Roh-PDF-Text), ohne Bild- und Font-Streams. */
    fun inflateStreams(bytes: ByteArray): String {
        val out = StringBuilder()
        var budget = MAX_INFLATED_BYTES
        var idx = 0
        while (idx < bytes.size) {
            val start = indexOf(bytes, STREAM, idx) ?: break
            var dataStart = start + STREAM.size
            if (dataStart < bytes.size && bytes[dataStart] == '\r'.code.toByte()) dataStart++
            if (dataStart < bytes.size && bytes[dataStart] == '\n'.code.toByte()) dataStart++
            val end = indexOf(bytes, ENDSTREAM, dataStart) ?: break
            val headerWindow = String(
                bytes.copyOfRange(max(0, start - 480), start),
                Charsets.ISO_8859_1,
            )
            val isImage = headerWindow.contains("/Subtype /Image", ignoreCase = true) ||
                headerWindow.contains("/DCTDecode", ignoreCase = true) ||
                headerWindow.contains("/JPXDecode", ignoreCase = true)
            val isFont = headerWindow.contains("/FontFile", ignoreCase = true) ||
                headerWindow.contains("/ToUnicode", ignoreCase = true) ||
                headerWindow.contains("/Length1", ignoreCase = true)
            val isFlate = headerWindow.contains("FlateDecode", ignoreCase = true) ||
                headerWindow.contains("/Flate", ignoreCase = true)
            if (isFlate) {
                val payload = bytes.copyOfRange(dataStart, end)
                val text = inflateBytes(payload, budget)
                // The budget is charged even if the text is then discarded as image, font or
                // non-content.
                if (text != null) budget -= text.length
                if (text != null && !isImage && !isFont && looksLikeContent(text)) {
                    out.append('\n').append(text)
                }
            } else if (!isImage && !isFont) {
                val raw = String(bytes.copyOfRange(dataStart, end), Charsets.ISO_8859_1)
                if (looksLikeContent(raw)) out.append('\n').append(raw)
            }
            idx = end + ENDSTREAM.size
        }
        return out.toString()
    }

    /**
     * A stream counts as content if it has at least 12 characters, at least 82% of its first 4000
     * are printable ASCII, tab, CR or LF (for example 82 of 100), and a path operator such as m,
     * l, re, c or S follows a space.
     */
    private fun looksLikeContent(text: String): Boolean {
        if (text.length < 12) return false
        val sample = if (text.length > 4000) text.substring(0, 4000) else text
        var printable = 0
        for (ch in sample) {
            val code = ch.code
            if (code == 9 || code == 10 || code == 13 || code in 32..126) printable++
        }
        if (printable.toDouble() < sample.length * 0.82) return false
        return text.contains(" m") || text.contains("\nm") ||
            text.contains(" l") || text.contains(" re") ||
            text.contains(" c") || text.contains(" S")
    }

    /**
     * Tries a zlib-wrapped stream first, then raw deflate. The result is null if both fail, both
     * overrun the limit or both give blank text.
     */
    private fun inflateBytes(compressed: ByteArray, limit: Int): String? {
        if (limit <= 0) return null
        inflateBytesRun(compressed, nowrap = false, limit = limit)?.let { return it }
        return inflateBytesRun(compressed, nowrap = true, limit = limit)
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int? {
        // Returns null when no full needle fits after from: a 10-byte haystack and a 6-byte needle
        // allow starts 0 to 4 only.
        if (from > haystack.size - needle.size) return null
        outer@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return null
    }

    private fun inflateBytesRun(compressed: ByteArray, nowrap: Boolean, limit: Int): String? =
        runCatching {
            val inflater = Inflater(nowrap)
            try {
                inflater.setInput(compressed)
                val sink = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (!inflater.finished()) {
                    val n = inflater.inflate(buffer)
                    // Zero output means more input or a dictionary is needed, and the bytes
                    // decoded so far are returned.
                    if (n <= 0) break
                    // With a limit of 10000, 8192 bytes already decoded plus 4096 more gives 12288
                    // and rejects the stream instead of truncating it.
                    if (sink.size() + n > limit) return@runCatching null
                    sink.write(buffer, 0, n)
                }
                String(sink.toByteArray(), Charsets.ISO_8859_1).takeIf { it.isNotBlank() }
            } finally {
                // Frees the inflater's native memory, including on the early null return.
                inflater.end()
            }
        }.getOrNull()
}
