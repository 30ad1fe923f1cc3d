/*
 * Hands a peek call that carries challenge and signature to request, together with scope, calls
 * and deadline; Result<*> leaves the payload type unstated.
 */
package com.galteno.app.android

import com.galteno.app.core.PairingRecord
import com.galteno.app.core.PhoneApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun peekRequest(
    api: PhoneApi,
    record: PairingRecord,
    scope: CoroutineScope,
    calls: BlockingCalls,
    deadline: Long,
    challenge: ByteArray,
    signature: ByteArray,
): Result<*> = request(scope, calls, deadline) { peekWaiting(api, record, challenge, signature) }
