package com.galteno.app.android

import com.galteno.app.core.Glyphs

/**
 * How a server is shown: its label, colour and, where worth telling, its account.
 */
data class ServerTag(val id: String, val label: String, val colour: String, val account: String? = null) {
    /** The escaped label, followed by the escaped account if there is one. */
    fun drawn() = Glyphs.escaped(label) + (account?.let { " · ${Glyphs.escaped(it)}" } ?: "")
}
