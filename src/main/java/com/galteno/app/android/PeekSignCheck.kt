/*
 * Signs bytes with key and record through signPeekInPlace, which calls.call runs under
 * CheckCall.PEEK_SIGN with serverId and deadline.
 */
package com.galteno.app.android

import com.galteno.app.core.PairingRecord
import com.galteno.app.core.PeekKey

internal suspend fun peekSignCheck(
    record: PairingRecord,
    calls: BlockingCalls,
    serverId: String,
    deadline: Long,
    key: PeekKey,
    bytes: ByteArray,
): Blocked<ByteArray> =
    calls.call(serverId, CheckCall.PEEK_SIGN, deadline) { signPeekInPlace(key, record, bytes) }
