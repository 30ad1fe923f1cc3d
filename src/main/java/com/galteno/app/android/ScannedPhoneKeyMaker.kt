package com.galteno.app.android

import com.galteno.app.core.PhoneKeyMaker
import com.galteno.app.core.PhoneKeys

/** Makes the phone's keys through the [KeyVault]. */
class ScannedPhoneKeyMaker(private val vault: KeyVault) : PhoneKeyMaker {
    /**
     * Every call goes to the vault; nothing is kept here.
     */
    override suspend fun make(): PhoneKeys = vault.make()
}
