package com.galteno.app.android

/** The declared security properties of one key, before it is turned into a platform spec. */
data class KeyPlan(
  val alias: String,
  val curve: String,
  val signOnly: Boolean,
  val digestSha256Only: Boolean,
  val userAuthenticationRequired: Boolean,
  val authParameters: AuthParameters?,
  val legacyValiditySeconds: Int?,
  val invalidatedByBiometricEnrollment: Boolean,
  val unlockedDeviceRequired: Boolean,
  val strongBoxPreferred: Boolean,
) {
  /**
   * Whether every signature demands a fresh biometric. On API 30+ that is `timeout == 0` with
   * strong biometrics only; below that, a legacy validity of -1 is the same contract.
   */
  fun biometricEveryUse(): Boolean =
    if (!userAuthenticationRequired) {
      false
    } else {
      val p = authParameters
      when {
        // When parameters are present they decide alone; a nonzero timeout or weaker
        // authentication is not every use.
        p != null -> p.timeoutSeconds == 0 && p.biometricStrongOnly
        // -1 counts only when no parameters are set, which is the pre-API 30 shape.
        legacyValiditySeconds == -1 -> true
        else -> false
      }
    }
}
