package com.galteno.app.android

/**
 * Signs [message] with the key under [alias]. Once [asked] reports true the signing is
 * done right here; otherwise it goes through the suspending keystore path.
 */
suspend fun SignInPlace.sign(alias: String, message: ByteArray): ByteArray =
    if (asked()) AndroidKeystore.signPlainHere(alias, message)
    else AndroidKeystore.signPlain(alias, message)
