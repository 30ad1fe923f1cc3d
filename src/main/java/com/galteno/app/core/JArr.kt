package com.galteno.app.core

/** A sequence of values. */
data class JArr(
    val items: List<JValue>,
) : JValue

/** An array of strings. */
fun jarr(items: List<String>): JArr = JArr(items.map(::JStr))
