package com.galteno.app.core

import java.math.BigInteger

/** The DER form of an ECDSA P-256 signature: `30 len 02 rlen r 02 slen s`, and nothing else. */
object EcdsaDer {
    /** The order n of the P-256 group; r and s lie in 1..n-1. */
    private val N = BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16)

    /**
     * Whether [sig] is one SEQUENCE of two minimal, positive INTEGERs below n, with short-form
     * lengths and no byte after it.
     */
    fun isWellFormed(sig: ByteArray): Boolean {
        // 8 bytes hold two one-byte INTEGERs; 72 hold two of 33 bytes.
        if (sig.size !in 8..72 || sig[0] != 0x30.toByte() || (sig[1].toInt() and 0xff) != sig.size - 2) return false
        val s = integerEnd(sig, 2) ?: return false
        return integerEnd(sig, s) == sig.size
    }

    /** Where the INTEGER at [at] ends, or null when it is not a minimal INTEGER in 1..n-1. */
    private fun integerEnd(sig: ByteArray, at: Int): Int? {
        if (at + 2 > sig.size || sig[at] != 0x02.toByte()) return null
        val len = sig[at + 1].toInt() and 0xff
        val end = at + 2 + len
        if (len !in 1..33 || end > sig.size) return null
        // The high bit would make it negative; a leading zero is allowed only before a high bit.
        if (sig[at + 2] < 0 || (len > 1 && sig[at + 2] == 0.toByte() && sig[at + 3] >= 0)) return null
        val v = BigInteger(1, sig.copyOfRange(at + 2, end))
        return end.takeIf { v.signum() > 0 && v < N }
    }
}
