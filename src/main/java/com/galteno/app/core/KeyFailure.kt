package com.galteno.app.core

/** Thrown when a key gave no well-formed signature. */
class KeyFailure : Exception("a key gave no well-formed signature")
