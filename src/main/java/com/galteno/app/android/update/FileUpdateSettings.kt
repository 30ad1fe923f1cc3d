package com.galteno.app.android.update

import java.io.File

/**
 * The presence of a file is the setting: updating at start is off while [off] exists. Reading it
 * fails closed: a switch that could not be read is off.
 */
class FileUpdateSettings(private val off: File) : UpdateSettings {
    override var atStart: Boolean
        get() = try {
            !off.exists()
        } catch (_: SecurityException) {
            // A denied check reads as off, so a blocked file never switches updating at start on.
            false
        }
        set(value) {
            // On deletes the file, ignoring delete's result; off writes an empty file.
            if (value) off.delete() else off.writeBytes(ByteArray(0))
        }
}
