package com.galteno.app.core

/** Thrown when the key store has invalidated the key. */
class KeyInvalidated : Exception("the key store invalidated the key")
