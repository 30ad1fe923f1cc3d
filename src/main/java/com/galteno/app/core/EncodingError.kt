package com.galteno.app.core

/** Text that is not the one encoding of bytes it should be; the message says why. */
class EncodingError(message: String) : IllegalArgumentException(message)
