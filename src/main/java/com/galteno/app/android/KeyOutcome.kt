package com.galteno.app.android

/** The result of making one key: its report, or a sentence saying why it failed. */
sealed interface KeyOutcome {
  /**
   * signatureVerified sits beside the report, so a Made key can still carry false.
   */
  data class Made(val report: KeyReport, val signatureVerified: Boolean) : KeyOutcome
  data class Failed(val sentence: String) : KeyOutcome
}
