package com.galteno.app.android

import com.galteno.app.core.PairingRecord
import com.galteno.app.core.PeekKey
import kotlinx.coroutines.withContext

/** Signs the peek challenge within the SignInPlace context. */
internal suspend fun signPeekInPlace(
    key: PeekKey,
    record: PairingRecord,
    bytes: ByteArray,
): ByteArray = withContext(SignInPlace) { signPeekFor(key, record, bytes) }
