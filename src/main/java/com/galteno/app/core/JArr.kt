package com.galteno.app.core

/** A sequence of values. */
data class JArr(
    val items: List<JValue>,
) : JValue
