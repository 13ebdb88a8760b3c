package com.selnotra.app.data

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parses AND writes the BINARY DXF container. Layout:
 * a 18-byte ASCII header ("AutoCAD Binary DXF"), then CR LF and 2 sentinel bytes (0x1A 0x00),
 * then group codes as 16-bit LITTLE-ENDIAN integers, value formats per code:
 *   10–59, 110–149, 210–239, 460–469, 1010–1059   -> 64-bit double (LE)
 *   60–79, 170–179, 270–289, 370–389, 400–409, 1060–1070 -> 16-bit int (LE)
 *   90–99, 420–429, 440–459, 1071                 -> 32-bit int (LE)
 *   290–299                                        -> byte (0/1)
 *   0–9 and 100–109, everything else               -> null-terminated string
 */
object BinaryDxf {
    private const val HEADER = "AutoCAD Binary DXF"

    fun isBinary(bytes: ByteArray): Boolean {
        // The header, CR LF and the 0x1A 0x00 sentinel take 22 bytes in all.
        if (bytes.size < 22) return false
        return String(bytes, 0, 18, Charsets.US_ASCII) == HEADER
    }

    /** Returns group-code/value pairs, or null if not binary DXF. */
    fun pairs(bytes: ByteArray): List<Pair<Int, String>>? {
        if (!isBinary(bytes)) return null
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Skip the 18-byte header and the 2 sentinel bytes (0x1A 0x00).
        val sentinel = bytes.indexOf(0x1A.toByte())
        // Without any 0x1A, indexOf gives -1 and start 1, which the check below rejects.
        val start = sentinel + 2
        if (start < 2 || start >= bytes.size) return null
        buf.position(start)
        val out = ArrayList<Pair<Int, String>>()
        try {
            // The 400,000-pair cap bounds memory on huge or garbled input.
            while (buf.remaining() >= 2 && out.size < 400_000) {
                // Codes are read as signed, so codes above 32767 come out negative and are read as
                // strings.
                val code = buf.short.toInt()
                // A value too short for its type ends parsing and keeps the pairs read so far.
                val value = readValue(buf, code) ?: break
                out += code to value
            }
        } catch (e: Exception) {
            // Truncated/garbled tail: keep what we have if it looks structured.
            if (out.none { it.first == 0 }) return null
        }
        // Without any group code 0 the data is not treated as DXF.
        return if (out.any { it.first == 0 }) out else null
    }

    private fun readValue(buf: ByteBuffer, code: Int): String? {
        if (!buf.hasRemaining()) return null
        return when (code) {
            in 10..59, in 110..149, in 210..239, in 460..469, in 1010..1059 -> {
                if (buf.remaining() < 8) return null
                buf.double.toString()
            }
            in 60..79, in 170..179, in 270..289, in 370..389, in 400..409, in 1060..1070 -> {
                if (buf.remaining() < 2) return null
                buf.short.toString()
            }
            in 90..99, in 420..429, in 440..459, 1071 -> {
                if (buf.remaining() < 4) return null
                buf.int.toString()
            }
            in 290..299 -> {
                if (buf.remaining() < 1) return null
                (buf.get().toInt() and 0xFF).toString()
            }
            else -> cString(buf)
        }
    }

    private fun cString(buf: ByteBuffer): String {
        val sb = StringBuilder()
        while (buf.hasRemaining()) {
            // Each byte maps to one char, matching the ISO-8859-1 used by encode. A missing
            // terminator reads to the end.
            val b = buf.get().toInt() and 0xFF
            if (b == 0) break
            sb.append(b.toChar())
        }
        return sb.toString()
    }

    /** Re-encode group-code/value pairs as a binary DXF byte stream (roundtrip). */
    fun encode(pairs: List<Pair<Int, String>>): ByteArray {
        val header = HEADER.toByteArray(Charsets.ISO_8859_1) + byteArrayOf(0x0D, 0x0A, 0x1A, 0x00)
        val body = ByteArrayOutputStream()
        // One scratch buffer is reused, and clear() resets the position so every put starts at
        // index 0.
        val buf = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        fun writeShort(code: Int) {
            buf.clear(); buf.putShort(code.toShort())
            body.write(buf.array(), 0, 2)
        }
        fun writeDouble(v: Double) {
            buf.clear(); buf.putDouble(v)
            body.write(buf.array(), 0, 8)
        }
        // Unparsable numbers are written as 0, and doubles also accept a comma as the decimal
        // mark.
        for ((code, raw) in pairs) {
            writeShort(code)
            when (code) {
                in 10..59, in 110..149, in 210..239, in 460..469, in 1010..1059 ->
                    writeDouble(raw.replace(',', '.').toDoubleOrNull() ?: 0.0)
                in 60..79, in 170..179, in 270..289, in 370..389, in 400..409, in 1060..1070 -> {
                    // toShort keeps the low 16 bits, so 70000 is written as 4464.
                    buf.clear(); buf.putShort((raw.toIntOrNull() ?: 0).toShort())
                    body.write(buf.array(), 0, 2)
                }
                in 90..99, in 420..429, in 440..459, 1071 -> {
                    buf.clear(); buf.putInt(raw.toIntOrNull() ?: 0)
                    body.write(buf.array(), 0, 4)
                }
                in 290..299 -> body.write(if (raw == "1" || raw.equals("true", true)) 1 else 0)
                else -> {
                    // Characters outside ISO-8859-1 are written as '?'.
                    body.write(raw.toByteArray(Charsets.ISO_8859_1))
                    body.write(0)
                }
            }
        }
        return header + body.toByteArray()
    }
}
