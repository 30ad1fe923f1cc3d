package com.galteno.app.android

/**
 * The outcome of a blocking call to the vault: its result, a timeout, or a refusal while busy.
 * [TimedOut] is distinct from a failure: it leaves the outcome unknown.
 */
sealed interface Blocked<out T> {
  data class Done<T>(val result: Result<T>) : Blocked<T>
  /**
   * The call may still finish later; Busy means it never ran.
   */
  data object TimedOut : Blocked<Nothing>
  data object Busy : Blocked<Nothing>
}
