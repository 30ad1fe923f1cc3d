/*
 * Declares one read-write Boolean, atStart, which any implementation must store.
 */
package com.galteno.app.android.update

interface UpdateSettings {
    var atStart: Boolean
}
