/*
 * Requests a session challenge from api using only the record's device ID.
 */
package com.galteno.app.android

import com.galteno.app.core.PairingRecord
import com.galteno.app.core.PhoneApi

internal suspend fun sessionChallengeFor(api: PhoneApi, record: PairingRecord) =
    api.sessionChallenge(record.deviceId)
