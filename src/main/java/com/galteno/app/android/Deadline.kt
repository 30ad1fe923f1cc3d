package com.galteno.app.android

/** A deadline held as a point in time in nanoseconds. */
@JvmInline
value class Deadline(val nanos: Long)
