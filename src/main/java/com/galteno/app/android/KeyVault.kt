package com.galteno.app.android

import com.galteno.app.core.PeekKey
import com.galteno.app.core.PhoneKeys

/** One identity's keys. */
interface KeyVault {
  fun peekAbsent(): Boolean

  suspend fun make(): PhoneKeys

  suspend fun makePeek(): PeekKey?

  fun load(): VaultKeys

  fun peek(): PeekKey?

  /** Removes the approval key. */
  fun delete()

  /**
   * Separate from delete, which removes only the approval key.
   */
  fun deletePeek()
}
