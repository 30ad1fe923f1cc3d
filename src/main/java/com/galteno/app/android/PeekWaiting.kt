/*
 * Calls api.peek for the record's device ID and passes challenge and signature unchanged.
 */
package com.galteno.app.android

import com.galteno.app.core.PairingRecord
import com.galteno.app.core.PhoneApi

internal suspend fun peekWaiting(
    api: PhoneApi,
    record: PairingRecord,
    challenge: ByteArray,
    signature: ByteArray,
) = api.peek(record.deviceId, challenge, signature)
