/*
 * Runs a session-challenge fetch for the record's device through request with scope, calls and
 * deadline, and keeps only its nonce.
 */
package com.galteno.app.android

import com.galteno.app.core.PairingRecord
import com.galteno.app.core.PhoneApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun requestWithCheck(
    api: PhoneApi,
    record: PairingRecord,
    scope: CoroutineScope,
    calls: BlockingCalls,
    deadline: Long,
): Result<ByteArray> = request(scope, calls, deadline) { sessionChallengeFor(api, record).nonce }
