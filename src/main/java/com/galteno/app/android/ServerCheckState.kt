package com.galteno.app.android

/** State of one server check; [lines] is null when there are no check lines. */
data class ServerCheckState(val server: ServerTag, val lines: List<CheckLine>? = null)
