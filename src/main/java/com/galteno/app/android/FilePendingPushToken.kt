package com.galteno.app.android

import android.util.AtomicFile
import java.io.File
import java.io.IOException

/** A push token kept in an atomic file; anything that does not read as a token loads as null. */
class FilePendingPushToken(file: File) : PendingPushToken {
  private val atomic = AtomicFile(file)

  override fun load(): String? =
      try {
        // A missing file throws FileNotFoundException, an IOException, so no saved token loads as
        // null.
        atomic.readFully().decodeToString().takeIf(PushTokens::isToken)
      } catch (e: IOException) {
        null
      }

  @Synchronized
  override fun save(token: String) {
    val stream = atomic.startWrite()
    try {
      stream.write(token.encodeToByteArray())
      atomic.finishWrite(stream)
    } catch (e: Exception) {
      // failWrite discards the unfinished write, so the previously saved token stays.
      atomic.failWrite(stream)
      throw e
    }
  }

  @Synchronized override fun clear() = atomic.delete()
}
