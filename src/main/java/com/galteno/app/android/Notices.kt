package com.galteno.app.android

/**
 * Notification constants.
 */
object Notices {
    /** How many entries one server shows. */
    const val PER_SERVER = 5

    /** The notification id. */
    const val ID = 3
}
