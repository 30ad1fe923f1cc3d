package com.galteno.app.android

/** The class a status mark carries. */
enum class Mark {
    OK,
    ATTENTION,
    /**
     * This means no check has been made, which differs from a check that found something.
     */
    NOT_CHECKED,
}
