package com.galteno.app.core

/**
 * Opening a session: the device key signs the session message over the server's nonce, and the
 * opened session must carry this pairing's device fingerprint.
 */
object Sessions {

    suspend fun open(
        api: PhoneApi,
        record: PairingRecord,
        keys: PhoneKeys,
        /** Whether the caller's time budget still allows signing. */
                inTime: () -> Boolean = { true },
    ): OpenedSession {
        val challenge = api.sessionChallenge(record.deviceId)
            .also { if (!inTime()) throw TimeOver() }
        val message =
            PhoneProtocol.sessionMessage(record.tenant, record.deviceId, challenge.nonce)
        val der = keys.device.sign(message)
        if (!EcdsaDer.isWellFormed(der)) throw KeyFailure()
        val opened = api.sessionOpen(record.deviceId, challenge.nonce, der)
        // The fingerprint covers both the device and the approval public keys, so a session opened
        // for any other key pair throws WrongDevice.
        if (opened.deviceFingerprint != record.fingerprint(keys.device.publicKey, keys.approval.publicKey))
            throw WrongDevice()
        return opened
    }
}
