package com.galteno.app.core

/**
 * Makes the keys of a new phone for a pairing.
 */
interface PhoneKeyMaker {
    /**
     * One fresh set of phone keys.
     */
    suspend fun make(): PhoneKeys
}
