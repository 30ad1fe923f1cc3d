package com.galteno.app.android.update

/**
 * Lower-case hex encoding, the one form digests are written in.
 */
object Hex {
    /**
     * Two digits per byte, so a SHA-256 digest gives 64 characters; 0x0a becomes 0a and -1 becomes
     * ff.
     */
    fun of(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
