package com.galteno.app.core

/** The phone's P-256 approval key: its public half, and signing under a prompt. */
interface ApprovalKey {
    /**
     * This is the public half of the same P-256 key pair that sign uses.
     */
    val publicKey: P256PublicKey

    /** Signs [message], showing [prompt] to the user. */
    suspend fun sign(message: ByteArray, prompt: Prompt): ByteArray
}
