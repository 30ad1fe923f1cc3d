package com.galteno.app.core

/** A string, equal to another by its text. */
data class JStr(
    val value: String,
) : JValue
