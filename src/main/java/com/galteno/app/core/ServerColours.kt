package com.galteno.app.core

// The fixed set of server colours and the rules for picking one.
object ServerColours {
    /**
     * Order matters: firstUnused picks the earliest free colour.
     */
    val SET: List<String> = listOf(
        "#ff7a18", "#4aa3ff", "#35c94f", "#f5c518",
        "#00aeef", "#a78bfa", "#f472b6", "#a89e8f",
    )

    /**
     * Lowercase only: "#FF7A18" fails.
     */
    private val COLOUR = Regex("^#[0-9a-f]{6}$")

    // A lowercase "#rrggbb" colour.
    fun isColour(s: String): Boolean = COLOUR.matches(s)

    // The first colour of the set not already used, or the first of the
    // set when all are used.
    fun firstUnused(used: Collection<String>): String =
        SET.firstOrNull { it !in used } ?: SET.first()

    // The answer's `accent`, if it is a well-formed colour; else null.
    fun accentOf(answer: JValue?): String? {
        // A non-object answer, a missing accent or a non-string accent all give null.
        val it = (answer as? JObj)?.get("accent") as? JStr ?: return null
        return if (isColour(it.value)) it.value else null
    }
}
