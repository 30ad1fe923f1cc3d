package com.galteno.app.android

import com.galteno.app.core.P256PublicKey

/**
 * The few things the check needs from the key store and crypto.
 */
interface CheckKeyStore {
    /** Removes the check's keys. */
    fun deleteKeys()

    /** Creates the device key. */
    fun makeDeviceKey(): MadeKey

    /** Creates the approval key. */
    fun makeApprovalKey(): MadeKey

    /** Signs with the device key. */
    suspend fun signWithDeviceKey(message: ByteArray): ByteArray

    /** Signs with the approval key. */
    suspend fun signWithApprovalKey(message: ByteArray): ByteArray

    /** Verifies a signature over [message] with [publicKey]. */
    fun verify(publicKey: P256PublicKey, message: ByteArray, signature: ByteArray): Boolean

    /**
     * The result's ready flag never reads this; each key's own security level is what counts.
     */
    fun hasStrongBox(): Boolean

    /**
     * Reported beside the keys; the ready flag does not use it.
     */
    fun biometricState(): BiometricState

    val androidVersion: String
}
