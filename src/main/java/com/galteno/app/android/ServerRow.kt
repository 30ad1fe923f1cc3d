package com.galteno.app.android

/**
 * A row of the server list: the server's [tag], its [host] and what is known of its state.
 */
data class ServerRow(
    val tag: ServerTag,
    val host: String,
    val waiting: Boolean = false,
    val answered: Boolean? = null,
    val notProven: Boolean = false,
    val account: String? = null,
)
