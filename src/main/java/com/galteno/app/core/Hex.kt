/*
 * Turns bytes into lower-case hex text and back, with decode refusing odd length, a size mismatch
 * or any character outside 0-9a-f instead of repairing it.
 */
package com.galteno.app.core

/** Lower-case, even-length, bytes. Nothing else passes. */
object Hex {
    fun encode(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking turns a negative byte into 0 to 255, so -1 encodes as "ff".
            val v = b.toInt() and 0xFF
            out.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 0xF])
        }
        return out.toString()
    }

    /** The [size] bytes encoded by [text]. Upper case is refused rather than folded. */
    fun decode(
        text: String,
        size: Int? = null,
    ): ByteArray {
        if (text.length % 2 != 0) throw EncodingError("hex has an even number of digits")
        if (size != null && text.length != size * 2) {
            throw EncodingError("hex of $size bytes expected")
        }
        val out = ByteArray(text.length / 2)
        for (i in out.indices) {
            val hi = "0123456789abcdef".indexOf(text[2 * i])
            val lo = "0123456789abcdef".indexOf(text[2 * i + 1])
            if (hi < 0 || lo < 0) throw EncodingError("hex is lower-case 0-9a-f")
            // For "a7", hi 10 and lo 7 give 167, stored as byte -89.
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    /**
     * Checks only the digits, not the length, so an empty or odd-length string passes.
     */
    fun isLowerHex(text: String): Boolean = text.all { it in "0123456789abcdef" }
}
