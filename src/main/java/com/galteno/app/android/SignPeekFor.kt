/*
 * Has key sign the peek bytes together with the record's tenant and device ID.
 */
package com.galteno.app.android

import com.galteno.app.core.PairingRecord
import com.galteno.app.core.PeekKey

internal suspend fun signPeekFor(key: PeekKey, record: PairingRecord, bytes: ByteArray) =
    key.signPeek(record.tenant, record.deviceId, bytes)
