package com.galteno.app.android

import android.util.AtomicFile
import java.io.File

/**
 * The old single-server pairing: one fixed FILE, one fixed PENDING, and
 * the Keystore ALIASES it used.
 */
object OldPairing {
    const val FILE = "pairing.json"
    const val PENDING = "push-pending"
    val ALIASES = listOf(
        "a2m.pairing.device",
        "a2m.pairing.approval",
    )

    /**
     * Delete everything the old pairing persisted: both files in [dir], and
     * every alias through [deleteAlias].
     */
    fun forget(dir: File, deleteAlias: (String) -> Unit) {
        // AtomicFile.delete also removes any leftover backup of the file.
        AtomicFile(File(dir, FILE)).delete()
        AtomicFile(File(dir, PENDING)).delete()
        // A throw here stops the remaining aliases; both files are already gone.
        ALIASES.forEach(deleteAlias)
    }
}
