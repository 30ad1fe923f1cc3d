package com.galteno.app.core

/**
 * The person declined, so the key signed nothing.
 */
open class SigningDeclined : Exception("the person declined; the key signed nothing")
