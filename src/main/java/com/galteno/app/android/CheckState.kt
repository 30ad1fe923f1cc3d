package com.galteno.app.android

/**
 * The state of a running or finished check.
 */
data class CheckState(
    val running: Boolean,
    val servers: List<ServerCheckState>,
    val phone: List<CheckLine>? = null,
)
