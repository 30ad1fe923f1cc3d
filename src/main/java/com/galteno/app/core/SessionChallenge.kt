package com.galteno.app.core

/**
 * A session challenge: the nonce to sign and when it expires.
 */
class SessionChallenge(val nonce: ByteArray, val expiresAt: String)
