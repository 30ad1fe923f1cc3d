package com.galteno.app.android

/** What was actually created: the properties of a live key, not the plan's intentions. */
data class KeyReport(
  val securityLevel: SecurityLevel,
  val userAuthenticationRequired: Boolean,
  val strongBiometricOnly: Boolean?,
  val everyUse: Boolean,
  val invalidatedByBiometricEnrollment: Boolean,
  /** Whether an authentication requirement is enforced by hardware. */
  val authenticationEnforcedByHardware: Boolean,
)
