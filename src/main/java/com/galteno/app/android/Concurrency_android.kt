package com.galteno.app.android

/**
 * Android/JVM actual: runs [block] while holding the monitor of [lock].
 */
actual inline fun <T> locked(lock: Any, block: () -> T): T = synchronized(lock, block)

/**
 * Monotonic and unaffected by wall-clock changes; only differences between two readings mean
 * anything.
 */
actual fun monotonicNanos(): Long = System.nanoTime()
