/*
 * Writes and checks the single byte form of signed token payloads. encode walks maps, lists,
 * strings, booleans, integers and null recursively, sorting keys. parseCanonicalObject decodes
 * strict UTF-8, parses one top-level object, then re-encodes it and compares bytes, so any second
 * spelling of the same data is refused with Invalid.
 */
package com.selnotra.app.license

import com.selnotra.app.domain.AddOnCanonical
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Canonical JSON of the signed tokens: keys sorted by UTF-16 code units, no whitespace,
 * integers only, strings escaped the JSON.stringify way. One payload has one encoding.
 */
object CanonicalJson {

    class Invalid(message: String) : Exception(message)

    /**
     * Only the types in write are accepted; a Double, Float or other object throws
     * IllegalArgumentException, and a map with a non-String key fails at the key cast.
     */
    fun encode(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is Boolean -> out.append(value)
            is Long, is Int, is Short, is Byte -> out.append((value as Number).toLong())
            is String -> string(out, value)
            is Map<*, *> -> {
                out.append('{')
                // String comparison orders keys by UTF-16 code units, so "Z" (0x5A) comes before
                // "a" (0x61).
                value.entries.map { (it.key as String) to it.value }.sortedBy { it.first }
                    .forEachIndexed { i, (k, v) ->
                        if (i > 0) out.append(',')
                        string(out, k); out.append(':'); write(out, v)
                    }
                out.append('}')
            }
            is List<*> -> {
                out.append('[')
                value.forEachIndexed { i, v -> if (i > 0) out.append(','); write(out, v) }
                out.append(']')
            }
            else -> throw IllegalArgumentException("not canonical: ${value::class.simpleName}")
        }
    }

    /** Strings are escaped as the add-on fingerprint escapes them. */
    private fun string(out: StringBuilder, s: String) = AddOnCanonical.str(out, s)

    /** Parses a JSON object whose bytes are exactly its canonical encoding; integers come back as Long. */
    fun parseCanonicalObject(body: ByteArray): Map<String, Any?> {
        // Malformed or unmappable bytes are reported rather than replaced, so they fail as "not
        // UTF-8".
        val text = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body)).toString()
        } catch (e: CharacterCodingException) {
            throw Invalid("not UTF-8")
        }
        val parser = Parser(text)
        val value = parser.value()
        // value() reads exactly one value and never skips whitespace, so a trailing newline or a
        // second value is refused here.
        if (parser.pos != text.length) throw Invalid("trailing data")
        @Suppress("UNCHECKED_CAST")
        val obj = value as? Map<String, Any?> ?: throw Invalid("not an object")
        // Re-encoding must give back the exact bytes: {"a":-0} or {"a":01} parses to 0 or 1 but
        // re-encodes as {"a":0} or {"a":1}, and unsorted keys come back in another order, so all
        // of these fail here.
        if (!encode(obj).toByteArray(Charsets.UTF_8).contentEquals(body)) throw Invalid("not canonical")
        return obj
    }

    /**
     * pos is the one cursor all methods share; each starts on its opening character and leaves pos
     * just past what it consumed.
     */
    private class Parser(val s: String) {
        var pos = 0

        fun fail(what: String): Nothing = throw Invalid("$what at $pos")

        fun value(): Any? {
            if (pos >= s.length) fail("end of input")
            // Dispatch uses the current character alone; because whitespace is never skipped, "
            // {}" fails with unexpected ' '.
            return when (val c = s[pos]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> if (c == '-' || c in '0'..'9') number() else fail("unexpected '$c'")
            }
        }

        fun literal(word: String, v: Any?): Any? {
            if (!s.startsWith(word, pos)) fail("bad literal")
            pos += word.length
            return v
        }

        fun obj(): Map<String, Any?> {
            pos++
            val map = LinkedHashMap<String, Any?>()
            if (s.getOrNull(pos) == '}') { pos++; return map }
            while (true) {
                if (s.getOrNull(pos) != '"') fail("key expected")
                val key = string()
                if (s.getOrNull(pos++) != ':') fail("':' expected")
                // A repeated key fails here rather than leaving only the last value in the map.
                if (map.containsKey(key)) fail("duplicate key")
                map[key] = value()
                // Each member must be followed by ',' or '}'; a trailing comma as in {"a":1,}
                // loops back and fails with "key expected".
                when (s.getOrNull(pos++)) {
                    ',' -> continue
                    '}' -> return map
                    else -> fail("',' or '}' expected")
                }
            }
        }

        fun array(): List<Any?> {
            pos++
            val list = ArrayList<Any?>()
            if (s.getOrNull(pos) == ']') { pos++; return list }
            while (true) {
                list.add(value())
                when (s.getOrNull(pos++)) {
                    ',' -> continue
                    ']' -> return list
                    else -> fail("',' or ']' expected")
                }
            }
        }

        fun string(): String {
            pos++
            val out = StringBuilder()
            while (true) {
                if (pos >= s.length) fail("open string")
                val c = s[pos++]
                when {
                    c == '"' -> return out.toString()
                    // Characters below U+0020 must arrive escaped; a raw tab or newline inside a
                    // string fails.
                    c < ' ' -> fail("control character")
                    c != '\\' -> out.append(c)
                    else -> when (s.getOrNull(pos++)) {
                        '"' -> out.append('"'); '\\' -> out.append('\\'); '/' -> out.append('/')
                        'b' -> out.append('\b'); 'f' -> out.append('\u000C'); 'n' -> out.append('\n')
                        'r' -> out.append('\r'); 't' -> out.append('\t')
                        'u' -> {
                            val hex = s.substring(pos, minOf(pos + 4, s.length))
                            out.append(hex.takeIf { it.length == 4 }?.toIntOrNull(16)?.toChar() ?: fail("bad escape"))
                            pos += 4
                        }
                        else -> fail("bad escape")
                    }
                }
            }
        }

        /**
         * Only an optional minus and digits are read; a bare "-" or 9223372036854775808, beyond
         * Long range, gives null from toLongOrNull and fails as "bad integer".
         */
        fun number(): Long {
            val start = pos
            if (s[pos] == '-') pos++
            while (pos < s.length && s[pos] in '0'..'9') pos++
            if (pos < s.length && (s[pos] == '.' || s[pos] == 'e' || s[pos] == 'E')) fail("not an integer")
            return s.substring(start, pos).toLongOrNull() ?: fail("bad integer")
        }
    }
}
