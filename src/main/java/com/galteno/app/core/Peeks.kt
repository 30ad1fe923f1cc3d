package com.galteno.app.core

/** Reading waiting requests. */
object Peeks {
    /**
     * Challenge, sign the challenge's nonce with the peeking key, then read.
     */
    suspend fun fetch(api: PhoneApi, record: PairingRecord, peek: PeekKey): List<WaitingRequest> {
        val challenge = api.sessionChallenge(record.deviceId)
        val signature = peek.signPeek(record.tenant, record.deviceId, challenge.nonce)
        // A signature that is not well-formed DER stops the read here instead of being sent.
        if (!EcdsaDer.isWellFormed(signature)) throw KeyFailure()
        return api.peek(record.deviceId, challenge.nonce, signature)
    }
}
