package com.galteno.app.android

/** Records when wakes arrive, and reads back the last one. */
interface WakeLog {
    /** The last wake's arrival time in milliseconds, null when none. */
    fun last(): Long?
    /** Records a wake arriving at [nowMillis]. */
    fun arrived(nowMillis: Long)
}
