package com.galteno.app.core

/** A value read from a canonical line, or to be written to one. */
sealed interface JValue
