package com.galteno.app.android

import com.galteno.app.core.PhoneKeyMaker
import com.galteno.app.core.PhoneKeys

/** Hands out keys that already exist. */
class StartPhoneKeyMaker(private val keys: PhoneKeys) : PhoneKeyMaker {
    /**
     * Every call returns the same keys given at construction.
     */
    override suspend fun make(): PhoneKeys = keys
}
