package com.galteno.app.android

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Coroutine context element that marks a coroutine; [asked] tells whether the current coroutine
 * carries it.
 */
object SignInPlace : AbstractCoroutineContextElement(SignInPlace.Key) {
    /**
     * The element is its own singleton, so finding this key means [SignInPlace] itself is present.
     */
    object Key : CoroutineContext.Key<SignInPlace>

    /** Whether the current coroutine's context carries [SignInPlace]. */
    suspend fun asked() = coroutineContext[Key] != null

    override fun toString() = "SignInPlace"
}

/**
 * Signs [message] with the key under [alias]. Once [asked] reports true the signing is
 * done right here; otherwise it goes through the suspending keystore path.
 */
suspend fun SignInPlace.sign(alias: String, message: ByteArray): ByteArray =
    if (asked()) AndroidKeystore.signPlainHere(alias, message)
    else AndroidKeystore.signPlain(alias, message)
