package com.galteno.app.core

/** `true` or `false`, and nothing else. */
data class JBool(
    val value: Boolean,
) : JValue
