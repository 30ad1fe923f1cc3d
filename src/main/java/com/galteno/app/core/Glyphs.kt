package com.galteno.app.core

/**
 * Decides which code points an operator cannot see, and shows those escaped instead.
 */
object Glyphs {

    // Default-ignorable and blank-looking code points in the Basic Multilingual Plane.
    private val DEFAULT_IGNORABLE_BMP =
        listOf(
            0x00AD..0x00AD, 0x034F..0x034F, 0x061C..0x061C, 0x115F..0x1160, 0x17B4..0x17B5,
            0x180B..0x180F, 0x200B..0x200F, 0x202A..0x202E, 0x2060..0x206F, 0x2800..0x2800,
            0x3164..0x3164, 0xFE00..0xFE0F, 0xFEFF..0xFEFF, 0xFFA0..0xFFA0, 0xFFF0..0xFFF8,
        )

    // Hidden code points above the Basic Multilingual Plane, planes 4 to 16 whole.
    private val HIDDEN_ASTRAL =
        listOf(
            0x110BD..0x110BD, 0x110CD..0x110CD, 0x13430..0x1343F, 0x1BCA0..0x1BCA3,
            0x1D173..0x1D17A, 0x40000..0xDFFFF, 0xE0000..0xEFFFF, 0xF0000..0x10FFFF,
        )

    /**
     * Code points below 0x10000 are checked against the listed ranges, then by category. Above
     * that, only the listed ranges count, so an unassigned astral code point outside them shows as
     * itself.
     */
    fun isHidden(codePoint: Int): Boolean {
        if (codePoint < 0x10000) {
            if (DEFAULT_IGNORABLE_BMP.any { codePoint in it }) return true
            return when (codePoint.toChar().category) {
                CharCategory.CONTROL,
                CharCategory.FORMAT,
                CharCategory.LINE_SEPARATOR,
                CharCategory.PARAGRAPH_SEPARATOR,
                CharCategory.PRIVATE_USE,
                CharCategory.UNASSIGNED,
                CharCategory.SURROGATE ->
                    true
                // Every space but the plain one is hidden.
                CharCategory.SPACE_SEPARATOR -> codePoint != 0x20
                else -> false
            }
        }
        return HIDDEN_ASTRAL.any { codePoint in it }
    }

    /** True when every code point in [s] may be shown as itself. */
    fun allVisible(s: String): Boolean {
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // A high surrogate followed by a low one is judged as one code point. A surrogate
            // without its pair is judged alone, and the SURROGATE category hides it.
            if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) {
                if (isHidden(s.codePointAt(i))) return false
                i += 2
            } else {
                if (isHidden(c.code)) return false
                i++
            }
        }
        return true
    }

    /** [s] with every hidden code point escaped, for display. */
    fun escaped(s: String): String {
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) {
                if (isHidden(s.codePointAt(i))) {
                    unit(c, out)
                    unit(s[i + 1], out)
                } else {
                    out.append(c).append(s[i + 1])
                }
                i += 2
            } else {
                if (isHidden(c.code)) unit(c, out) else out.append(c)
                i++
            }
        }
        return out.toString()
    }

    private fun unit(
        c: Char,
        out: StringBuilder,
    ) {
        val v = c.code
        out.append("\\u")
            .append("0123456789abcdef"[(v ushr 12) and 0xF])
            .append("0123456789abcdef"[(v ushr 8) and 0xF])
            .append("0123456789abcdef"[(v ushr 4) and 0xF])
            .append("0123456789abcdef"[v and 0xF])
    }

    /** The first [max] characters, without cutting a code point in half. */
    fun prefix(
        s: String,
        max: Int,
    ): String {
        // A negative max gives an empty string. When s[max - 1] is a high surrogate, the end moves
        // back past it so the pair is dropped whole.
        var end = minOf(max, s.length)
        // Never end on a high surrogate.
        while (end > 0 && s[end - 1].isHighSurrogate()) end--
        return if (end <= 0) "" else s.substring(0, end)
    }

    /** The number of code points in [s]; an unpaired surrogate counts as one. */
    fun codePoints(s: String): Int {
        var n = 0
        var i = 0
        while (i < s.length) {
            // A surrogate pair advances by two and counts once, so "a" plus an astral code point
            // counts 2 for a length of 3.
            i += if (s[i].isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) 2 else 1
            n++
        }
        return n
    }
}
