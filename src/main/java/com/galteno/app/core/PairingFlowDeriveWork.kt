package com.galteno.app.core

/**
 * Derives the key from the symbols with PBKDF2; the password's char copy is zeroed afterwards,
 * whatever the attempt did.
 */
internal class PairingFlowDeriveWork(
    private val symbols: String,
    private val flow: PairingFlow,
    private val salt: ByteArray,
) {
    suspend operator fun invoke(): ByteArray {
        val password = symbols.toCharArray()
        try {
            return flow.crypto.pbkdf2(password, salt, MailProof.KDF_ITERATIONS, MailProof.KEY_BYTES)
        } finally {
            password.fill('\u0000')
        }
    }
}
