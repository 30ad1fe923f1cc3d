package com.galteno.app.core

/** `null`. There is no other absence. */
data object JNull : JValue
