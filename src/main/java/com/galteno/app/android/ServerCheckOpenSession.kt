package com.galteno.app.android

import com.galteno.app.core.OpenedSession
import com.galteno.app.core.PairingRecord
import com.galteno.app.core.PhoneApi

/** Opens a session for the paired device with the signed [nonce]. */
internal suspend fun openSession(
    api: PhoneApi,
    record: PairingRecord,
    nonce: ByteArray,
    sig: ByteArray,
): OpenedSession = api.sessionOpen(record.deviceId, nonce, sig)
