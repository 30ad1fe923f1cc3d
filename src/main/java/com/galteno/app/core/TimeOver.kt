package com.galteno.app.core

/**
 * The time ran out before a session could be opened.
 */
class TimeOver : Exception("the time ran out before the session could be opened")
