package com.galteno.app.core

/** A pairing link that cannot be used; the message says why. */
class PairingLinkError(message: String) : IllegalArgumentException(message)
