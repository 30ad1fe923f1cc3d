package com.galteno.app.core

// An approval prompt: what the phone shows the user before signing.
class Prompt(
    val title: String,
    val subtitle: String,
    val server: String,
    // The thing asked; falls back to the server's name.
    val description: String = server,
    // Whether the prompt currently sits in view; defaults to in front.
    val inFront: () -> Boolean = { true },
) {
    // Only title and server appear, never subtitle or description.
    override fun toString(): String = "Prompt($title, $server)"
}
