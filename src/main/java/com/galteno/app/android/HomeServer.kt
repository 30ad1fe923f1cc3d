package com.galteno.app.android

/** One server on the home screen, and the state of its request list. */
data class HomeServer(val server: ServerTag, val list: HomeList)
