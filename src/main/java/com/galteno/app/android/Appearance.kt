package com.galteno.app.android

/** How the app presents. The default defers to the phone's own night mode. */
enum class Appearance(val stored: String?) {
  /**
   * SYSTEM stores null; [of] never matches it directly, and reaches it only through the fallback.
   */
  SYSTEM(null),
  DARK("dark"),
  LIGHT("light"),
  ;

  /** Whether the app renders dark, given whether the phone is in night mode. */
  fun dark(systemDark: Boolean): Boolean =
    when (this) {
      SYSTEM -> systemDark
      DARK -> true
      LIGHT -> false
    }

  companion object {
    /** The appearance for a stored word; unset or unrecognized follows the phone's own setting. */
    fun of(word: String?): Appearance = entries.firstOrNull { it.stored != null && it.stored == word } ?: SYSTEM
  }
}
