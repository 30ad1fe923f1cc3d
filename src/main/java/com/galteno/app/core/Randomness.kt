package com.galteno.app.core

// A source of random bytes, supplied by the platform.
fun interface Randomness {
    /**
     * A fun interface, so a lambda taking n can serve as the source.
     */
    fun bytes(n: Int): ByteArray
}
