package com.galteno.app.android

import com.galteno.app.core.WaitingRequest

/** One waiting request, with the server it belongs to. */
data class HomeEntry(val server: ServerTag, val request: WaitingRequest)
