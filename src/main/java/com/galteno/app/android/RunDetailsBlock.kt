package com.galteno.app.android

/**
 * Runs the block once, suspending the caller until it finishes.
 */
internal suspend fun runDetailsBlock(block: suspend () -> Unit) = block()
