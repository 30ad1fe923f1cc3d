/*
 * Pins the canonical JSON form. Keys are sorted by code point with no spacing, strings get minimal
 * escapes, and integers of any length keep every digit. Parsing is strict and refuses anything
 * outside plain JSON, and nesting depth is bounded. Output is compared as exact text or bytes, so
 * any drift from the one form fails.
 */
package com.galteno.app.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CanonicalTest {
    /**
     * Decodes as UTF-8, so non-ASCII output compares as characters.
     */
    private fun text(v: JValue) = Canonical.bytes(v).decodeToString()

    private fun refused(raw: ByteArray) {
        assertThrows(CanonicalError::class.java) { Canonical.parse(raw) }
    }

    private fun refused(json: String) = refused(json.encodeToByteArray())

    @Test
    fun writesSortedCompactForm() {
        // The keys are given out of order so sorting shows: the empty key first, then "a", then
        // "aa" before "b".
        val v = jobj("b" to JInt(1), "a" to JArr(listOf(JNull, JBool(true), JBool(false))), "" to JStr(""), "aa" to jobj())
        assertEquals("""{"":"","a":[null,true,false],"aa":{},"b":1}""", text(v))
        // U+FB01 comes before U+1F600 by code point, although its first UTF-16 unit is larger.
        assertEquals("{\"\uFB01\":1,\"\uD83D\uDE00\":2}", text(jobj("\uD83D\uDE00" to JInt(2), "\uFB01" to JInt(1))))
    }

    @Test
    fun escapesOnlyQuoteBackslashAndControls() {
        val v = JStr("\"\\\b\u000C\n\r\t\u0000\u001F/\u007F é\uD83D\uDE00")
        assertArrayEquals("\"\\\"\\\\\\b\\f\\n\\r\\t\\u0000\\u001f/\u007F é\uD83D\uDE00\"".encodeToByteArray(), Canonical.bytes(v))
        // A lone surrogate cannot be written, whether in a value or in a key.
        assertThrows(CanonicalError::class.java) { Canonical.bytes(JStr("a\uD800")) }
        assertThrows(CanonicalError::class.java) { Canonical.bytes(jobj("\uDC00" to JNull)) }
    }

    @Test
    fun integersKeepTheirDigits() {
        // Negative zero collapses to 0.
        assertEquals("0", text(Canonical.parse("-0".encodeToByteArray())))
        // Values outside the 64-bit range survive parsing and writing unchanged.
        assertEquals("[-9223372036854775808,123456789012345678901234567890]",
            text(Canonical.parse("[-9223372036854775808, 123456789012345678901234567890]".encodeToByteArray())))
        // One digit more than JInt.MAX_DIGITS is refused.
        refused("1" + "0".repeat(JInt.MAX_DIGITS))
    }

    @Test
    fun parseReadsSpacingAndEscapesIntoTheOneForm() {
        val raw = " { \"b\" : [ 1 , \"\\u00e9\\ud83d\\ude00\\/\" ] ,\n\"a\":null }\r\n\t".encodeToByteArray()
        // Escapes are decoded, including the surrogate pair and \/. The output holds those
        // characters raw, with the keys re-sorted and all spacing gone.
        assertEquals("{\"a\":null,\"b\":[1,\"é\uD83D\uDE00/\"]}", text(Canonical.parse(raw)))
    }

    @Test
    fun parseRefusesWhatIsNotStrictJson() {
        listOf(
            """{"a":1,"a":2}""", "{} {}", "1 x", "", " ", "[1,]", "[1 2]", """{"a"}""", "{1:2}", "tru", "nul", "'a'",
            "1.0", "1e3", "1E3", "-", "01", "-01", "+1", "\"\\ud800\"", "\"\\udc00x\"", "\"\\u12\"", "\"\\x\"",
            "\"a\tb\"", "\"abc", "\uFEFF{}",
        ).forEach(::refused)
        refused(byteArrayOf(0x22, 0xC3.toByte(), 0x28, 0x22)) // a lead byte without its continuation
        refused(byteArrayOf(0x22, 0xC0.toByte(), 0xAF.toByte(), 0x22)) // overlong "/"
        refused(byteArrayOf(0x22, 0xED.toByte(), 0xA0.toByte(), 0x80.toByte(), 0x22)) // an encoded surrogate
    }

    @Test
    fun nestingIsBounded() {
        // Exactly MAX_DEPTH nested arrays are accepted; one more layer, array or object, is
        // refused.
        val deepest = "[".repeat(Canonical.MAX_DEPTH) + "]".repeat(Canonical.MAX_DEPTH)
        assertEquals(deepest, text(Canonical.parse(deepest.encodeToByteArray())))
        refused("[$deepest]")
        refused("{\"a\":".repeat(Canonical.MAX_DEPTH + 1))
        // Even far past the bound and never closed, the input must end in CanonicalError.
        refused("[".repeat(262_144))
    }
}
