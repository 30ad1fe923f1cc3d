package com.galteno.app.core

/** The phone's P-256 device key: its public half, and signing without a prompt. */
interface DeviceKey {
    val publicKey: P256PublicKey

    /** Signs [message]; the signature is DER-encoded ECDSA with SHA-256. */
    suspend fun sign(message: ByteArray): ByteArray
}
