package com.galteno.app.android.update

/**
 * Both values share their names with entries of UpdateNote.
 */
enum class Refusal {

    DAMAGED,

    /** a coherent, different application */
    NOT_THIS_APP
}
