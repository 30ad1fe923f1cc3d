package com.galteno.app.android

/**
 * Android/JVM actual: runs [block] while holding the monitor of [lock].
 */
inline fun <T> locked(lock: Any, block: () -> T): T = synchronized(lock, block)

/**
 * Monotonic and unaffected by wall-clock changes; only differences between two readings mean
 * anything.
 */
fun monotonicNanos(): Long = System.nanoTime()
