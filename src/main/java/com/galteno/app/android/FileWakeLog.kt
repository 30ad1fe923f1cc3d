package com.galteno.app.android

import android.content.Context
import java.io.File

/**
 * The time of the last wake, kept in a small file. A missing, oversized or unreadable file, or one
 * that does not hold a positive number, reads as no wake at all.
 */
class FileWakeLog(private val file: File) : WakeLog {

  override fun last(): Long? =
      try {
        // trim drops surrounding whitespace, so "1234\n" reads as 1234.
        file.takeIf { it.isFile && it.length() <= CAP }?.readText()?.trim()?.toLongOrNull()
      } catch (e: Exception) {
        // Zero or a negative number reads as no wake.
        null
      }?.takeIf { it > 0 }

  override fun arrived(nowMillis: Long) {
    try {
      // A failed write is dropped, so arrived never throws.
      file.writeText(nowMillis.toString())
    } catch (e: Exception) {}
  }

  companion object {
    /** The file's name inside the no-backup directory. */
    const val NAME = "last-wake"

    private const val CAP = 32L

    fun of(context: Context): WakeLog = FileWakeLog(File(context.noBackupFilesDir, NAME))
  }
}
