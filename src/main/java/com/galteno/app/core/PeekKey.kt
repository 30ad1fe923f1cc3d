package com.galteno.app.core

/**
 * The peeking key: a public key plus a signer for peek enrolment and peek messages.
 */
class PeekKey(
    val publicKey: P256PublicKey,
    private val signer: suspend (ByteArray) -> ByteArray,
) {
    /**
     * Unlike the peek message, the enrolment message includes the public key, binding the
     * signature to this key.
     */
    suspend fun signEnrolment(tenant: String, deviceId: DeviceId, nonce: ByteArray): ByteArray =
        signer(PhoneProtocol.peekEnrolMessage(tenant, deviceId, nonce, publicKey))

    suspend fun signPeek(tenant: String, deviceId: DeviceId, nonce: ByteArray): ByteArray =
        signer(PhoneProtocol.peekMessage(tenant, deviceId, nonce))

    override fun toString(): String = "PeekKey"
}
