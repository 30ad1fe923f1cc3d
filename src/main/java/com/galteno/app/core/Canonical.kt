package com.galteno.app.core

import java.nio.charset.CharacterCodingException

/**
 * The one canonical JSON form that is signed and hashed: UTF-8, no whitespace, object keys in
 * ascending code-point order, integers only, and strings with only `"`, `\` and U+0000-U+001F
 * escaped. [parse] is a strict reader of one JSON value.
 */
object Canonical {
    /** The deepest nesting of arrays and objects [parse] reads. */
    const val MAX_DEPTH = 64

    private const val HEX = "0123456789abcdef"

    /** The canonical bytes of [value]; a string with an unpaired surrogate has none. */
    fun bytes(value: JValue): ByteArray = StringBuilder().also { write(value, it) }.toString().encodeToByteArray()

    fun sha256(value: JValue): ByteArray = Sha256.digest(bytes(value))

    /**
     * Reads one JSON value: valid UTF-8, integers only, no key twice in an object, nothing after
     * the value but whitespace. Everything else is a [CanonicalError], and only that.
     */
    fun parse(raw: ByteArray): JValue {
        val text = try {
            raw.decodeToString(throwOnInvalidSequence = true)
        } catch (_: CharacterCodingException) {
            throw CanonicalError("not UTF-8")
        }
        val reader = Reader(text)
        val value = reader.value(0)
        reader.space()
        if (reader.at != text.length) throw CanonicalError("something follows the value")
        return value
    }

    private fun write(v: JValue, out: StringBuilder) {
        when (v) {
            JNull -> out.append("null")
            is JBool -> out.append(v.value)
            is JInt -> out.append(v.digits)
            is JStr -> string(v.value, out)
            is JArr -> {
                out.append('[')
                v.items.forEachIndexed { i, item ->
                    if (i > 0) out.append(',')
                    write(item, out)
                }
                out.append(']')
            }
            is JObj -> {
                out.append('{')
                v.fields.keys.sortedWith(::byCodePoint).forEachIndexed { i, key ->
                    if (i > 0) out.append(',')
                    string(key, out)
                    out.append(':')
                    write(v.fields.getValue(key), out)
                }
                out.append('}')
            }
        }
    }

    private fun string(s: String, out: StringBuilder) {
        if (!paired(s)) throw CanonicalError("a string with an unpaired surrogate has no UTF-8 form")
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                // The other control characters as \u00xx in lower case; all else, "/" and
                // non-ASCII included, as it is.
                else -> if (c < ' ') out.append("\\u00").append(HEX[c.code shr 4]).append(HEX[c.code and 0xF]) else out.append(c)
            }
        }
        out.append('"')
    }

    /** Whether every surrogate in [s] is half of a pair. */
    private fun paired(s: String): Boolean {
        var i = 0
        while (i < s.length) {
            if (s[i].isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) i += 2
            else if (s[i].isSurrogate()) return false
            else i++
        }
        return true
    }

    /** Code-point order, which differs from UTF-16 order once a key holds an astral character. */
    private fun byCodePoint(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val x = a.codePointAt(i)
            val y = b.codePointAt(j)
            if (x != y) return x.compareTo(y)
            i += Character.charCount(x)
            j += Character.charCount(y)
        }
        return (a.length - i).compareTo(b.length - j)
    }

    /** A reader over the decoded text; [at] is the next character. */
    private class Reader(val s: String) {
        var at = 0

        fun space() {
            while (at < s.length && s[at] in " \t\n\r") at++
        }

        /** The value at [at], inside [depth] arrays and objects. */
        fun value(depth: Int): JValue {
            space()
            if (at >= s.length) throw CanonicalError("a value is missing")
            val c = s[at]
            return when {
                c == '{' -> obj(depth)
                c == '[' -> arr(depth)
                c == '"' -> JStr(string())
                c == '-' || c in '0'..'9' -> number()
                s.startsWith("true", at) -> JBool(true).also { at += 4 }
                s.startsWith("false", at) -> JBool(false).also { at += 5 }
                s.startsWith("null", at) -> JNull.also { at += 4 }
                else -> throw CanonicalError("not JSON at $at")
            }
        }

        private fun arr(depth: Int): JArr {
            nest(depth)
            val items = ArrayList<JValue>()
            space()
            if (next(']')) return JArr(items)
            while (true) {
                items.add(value(depth + 1))
                space()
                if (next(']')) return JArr(items)
                expect(',')
            }
        }

        private fun obj(depth: Int): JObj {
            nest(depth)
            val fields = LinkedHashMap<String, JValue>()
            space()
            if (next('}')) return JObj(fields)
            while (true) {
                space()
                if (at >= s.length || s[at] != '"') throw CanonicalError("a key is a string")
                val key = string()
                space()
                expect(':')
                if (fields.put(key, value(depth + 1)) != null) throw CanonicalError("a key given twice")
                space()
                if (next('}')) return JObj(fields)
                expect(',')
            }
        }

        /** Steps into an array or object; nesting is bounded so deep input cannot exhaust the stack. */
        private fun nest(depth: Int) {
            if (depth >= MAX_DEPTH) throw CanonicalError("nested deeper than $MAX_DEPTH")
            at++
        }

        /** Steps over [c] when it comes next. */
        private fun next(c: Char): Boolean = (at < s.length && s[at] == c).also { if (it) at++ }

        private fun expect(c: Char) {
            if (!next(c)) throw CanonicalError("'$c' expected at $at")
        }

        /** An integer; a fraction or an exponent is refused, and JInt.parse refuses the rest. */
        private fun number(): JInt {
            val start = at
            if (s[at] == '-') at++
            while (at < s.length && s[at] in '0'..'9') at++
            if (at < s.length && s[at] in ".eE") throw CanonicalError("only integers are read")
            return JInt.parse(s.substring(start, at))
        }

        private fun string(): String {
            at++
            val out = StringBuilder()
            while (true) {
                if (at >= s.length) throw CanonicalError("a string is not closed")
                val c = s[at++]
                when {
                    c == '"' -> break
                    c == '\\' -> out.append(escape())
                    c < ' ' -> throw CanonicalError("a control character in a string")
                    else -> out.append(c)
                }
            }
            // Raw text is valid UTF-8 already; a \u escape may still leave half a pair.
            return out.toString().also { if (!paired(it)) throw CanonicalError("a string with an unpaired surrogate") }
        }

        private fun escape(): Char {
            if (at >= s.length) throw CanonicalError("a string is not closed")
            return when (s[at++]) {
                '"' -> '"'
                '\\' -> '\\'
                '/' -> '/'
                'b' -> '\b'
                'f' -> '\u000C'
                'n' -> '\n'
                'r' -> '\r'
                't' -> '\t'
                'u' -> {
                    val hex = s.substring(at, minOf(at + 4, s.length))
                    if (hex.length != 4 || !hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                        throw CanonicalError("a broken \\u escape")
                    }
                    at += 4
                    hex.toInt(16).toChar()
                }
                else -> throw CanonicalError("an unknown escape")
            }
        }
    }
}
