package com.galteno.app.core

// The wall clock, supplied by the platform.
fun interface Clock {
    /** Milliseconds since 1970-01-01 UTC, comparable with the server's times. */
    fun nowMillis(): Long
}
