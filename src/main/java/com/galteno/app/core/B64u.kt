/*
 * Encodes bytes as unpadded base64url and decodes strictly, so each byte string has only one
 * accepted text. encode packs every 3 bytes into 4 six-bit characters and writes 2 or 3 characters
 * for a 1- or 2-byte tail. decode first maps every character to its value, then rebuilds full
 * groups, and finally checks that the tail's unused low bits are zero.
 */
package com.galteno.app.core

/**
 * base64url (unpadded, `A-Z a-z 0-9 - _`).
 *
 * The decoder rejects the impossible length `4n+1`, any character outside the alphabet, and
 * non-zero pad bits with an [EncodingError].
 */
object B64u {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    fun encode(bytes: ByteArray): String {
        // This capacity equals the unpadded length. For example, 5 bytes give (20+2)/3 = 7
        // characters: 4 for the full group and 3 for the 2-byte tail.
        val out = StringBuilder((bytes.size * 4 + 2) / 3)
        var i = 0
        while (i + 3 <= bytes.size) {
            // Masking with 0xff undoes the sign extension of negative Byte values before shifting.
            val n = ((bytes[i].toInt() and 0xff) shl 16) or
                ((bytes[i + 1].toInt() and 0xff) shl 8) or
                (bytes[i + 2].toInt() and 0xff)
            out.append(ALPHABET[(n ushr 18) and 0x3f])
                .append(ALPHABET[(n ushr 12) and 0x3f])
                .append(ALPHABET[(n ushr 6) and 0x3f])
                .append(ALPHABET[n and 0x3f])
            i += 3
        }
        when (bytes.size - i) {
            1 -> {
                // One leftover byte is 8 bits, so it needs 2 characters; the second character's
                // low 4 bits come out zero.
                val n = (bytes[i].toInt() and 0xff) shl 16
                out.append(ALPHABET[(n ushr 18) and 0x3f])
                    .append(ALPHABET[(n ushr 12) and 0x3f])
            }
            2 -> {
                val n = ((bytes[i].toInt() and 0xff) shl 16) or ((bytes[i + 1].toInt() and 0xff) shl 8)
                out.append(ALPHABET[(n ushr 18) and 0x3f])
                    .append(ALPHABET[(n ushr 12) and 0x3f])
                    .append(ALPHABET[(n ushr 6) and 0x3f])
            }
        }
        return out.toString()
    }

    /**
     * @param size the exact byte count expected (`null` = any).
     * @throws EncodingError on alphabet, length, non-zero padding bits, or size.
     */
    fun decode(text: String, size: Int? = null): ByteArray {
        // A 4n+1 length would leave a lone 6-bit character, fewer bits than one byte, so no input
        // can encode to it.
        if (text.length % 4 == 1) throw EncodingError("base64url of impossible length")
        val values = IntArray(text.length)
        for (i in text.indices) {
            val v = ALPHABET.indexOf(text[i])
            if (v < 0) throw EncodingError("base64url without padding: A-Z a-z 0-9 - _ only")
            values[i] = v
        }
        val full = text.length / 4
        val rest = text.length % 4
        // A tail of 2 characters holds 1 byte, and a tail of 3 holds 2. For example, 7 characters
        // decode to 3+2 = 5 bytes.
        val out = ByteArray(full * 3 + (if (rest == 0) 0 else rest - 1))
        var o = 0
        for (g in 0 until full) {
            val n = (values[g * 4] shl 18) or (values[g * 4 + 1] shl 12) or (values[g * 4 + 2] shl 6) or
                values[g * 4 + 3]
            out[o++] = (n ushr 16).toByte()
            out[o++] = (n ushr 8).toByte()
            out[o++] = n.toByte()
        }
        val at = full * 4
        when (rest) {
            2 -> {
                // Requiring the unused low 4 bits to be zero rejects alternate spellings. "AA" is
                // accepted, but "AB", which decodes to the same byte, throws.
                if ((values[at + 1] and 0xf) != 0) throw EncodingError("base64url with non-zero pad bits")
                out[o] = ((values[at] shl 2) or (values[at + 1] ushr 4)).toByte()
            }
            3 -> {
                if ((values[at + 2] and 3) != 0) throw EncodingError("base64url with non-zero pad bits")
                val n = (values[at] shl 18) or (values[at + 1] shl 12) or (values[at + 2] shl 6)
                out[o++] = (n ushr 16).toByte()
                out[o] = (n ushr 8).toByte()
            }
        }
        // The size check runs after a successful decode, so well-formed text of the wrong length
        // still throws.
        if (size != null && out.size != size) throw EncodingError("base64url of $size bytes expected")
        return out
    }
}
