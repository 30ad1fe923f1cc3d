package com.galteno.app.core

/** A value with no canonical form, or bytes that are not one strict JSON value; the message says why. */
class CanonicalError(message: String) : IllegalArgumentException(message)
