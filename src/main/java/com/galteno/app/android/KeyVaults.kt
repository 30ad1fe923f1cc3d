package com.galteno.app.android

/** Opens the keys of one identity. */
interface KeyVaults {
  /**
   * An identity whose id is absent from a later sweep's keep set loses its keys.
   */
  fun of(id: String): KeyVault

  /** Removes the keys of every identity not in [keep]. */
  fun sweep(keep: Set<String>)
}
