package com.galteno.app.core

/** The opened session names another device. */
class WrongDevice : Exception("the session names another device")
