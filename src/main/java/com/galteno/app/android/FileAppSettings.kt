package com.galteno.app.android

import java.io.File

/**
 * Quick approval is stored inverted: the marker file's presence means off, and its contents are
 * never read.
 */
class FileAppSettings(
  private val off: File,
  private val appearanceFile: File = File(off.parentFile, APPEARANCE),
) : AppSettings {

  /** On while the marker file is absent; a check the system refuses reads as off. */
  override var quickApprove: Boolean
    get() =
        try {
          !off.exists()
        } catch (e: SecurityException) {
          false
        }
    set(value) {
      if (value) {
        off.delete()
      } else {
        // An empty file is enough to turn quick approval off.
        off.writeBytes(ByteArray(0))
      }
    }

  /** A missing, oversized or unreadable file reads as the system appearance. */
  override var appearance: Appearance
    get() =
        try {
          // A file longer than CAP bytes is never read and falls back to SYSTEM.
          val choice = appearanceFile.takeIf { it.isFile && it.length() <= CAP }
          Appearance.of(choice?.readText())
        } catch (e: Exception) {
          Appearance.SYSTEM
        }
    set(value) {
      val word = value.stored
      if (word == null) {
        appearanceFile.delete()
      } else {
        appearanceFile.writeText(word)
      }
    }

  companion object {
    const val QUICK_OFF = "notification-approve-off"
    const val APPEARANCE = "appearance"
    private const val CAP = 16L
  }
}
