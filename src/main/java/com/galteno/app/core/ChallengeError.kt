package com.galteno.app.core

/** A challenge that cannot be made or checked for these inputs; the message says why. */
class ChallengeError(message: String) : IllegalArgumentException(message)
