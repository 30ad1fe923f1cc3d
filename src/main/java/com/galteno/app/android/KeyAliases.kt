package com.galteno.app.android

object KeyAliases {
  /**
   * Tries every alias, carrying on after one that fails; true only if every deletion succeeded.
   */
  fun deleteEach(aliases: List<String>, delete: (String) -> Unit): Boolean =
      aliases.map { alias -> runCatching { delete(alias) }.isSuccess }.all { it }
}
