package com.galteno.app.core

/** The platform's cryptographic primitives, behind a boundary. */
interface MailCrypto {
    /** Whether `key` is a point on the curve, before anything is done with it. */
    fun isPoint(key: P256PublicKey): Boolean

    /** Whether `signature` is the key's signature over `message`. */
    fun verify(
        key: P256PublicKey,
        message: ByteArray,
        signature: ByteArray,
    ): Boolean

    /** PBKDF2 over `password` and `salt`, giving `bytes` bytes. */
    fun pbkdf2(
        password: CharArray,
        salt: ByteArray,
        iterations: Int,
        bytes: Int,
    ): ByteArray
}
