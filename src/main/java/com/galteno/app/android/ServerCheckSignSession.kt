/*
 * Builds the session message from the pairing record's tenant and device id plus the nonce, then
 * signs it with the device key inside the SignInPlace context.
 */
package com.galteno.app.android

import com.galteno.app.core.DeviceKey
import com.galteno.app.core.PairingRecord
import com.galteno.app.core.PhoneProtocol
import kotlinx.coroutines.withContext

/** Signs the session message over [nonce] with the device key, on [SignInPlace]. */
internal suspend fun signSession(key: DeviceKey, record: PairingRecord, nonce: ByteArray): ByteArray =
    withContext(SignInPlace) {
        val message = PhoneProtocol.sessionMessage(record.tenant, record.deviceId, nonce)
        key.sign(message)
    }
