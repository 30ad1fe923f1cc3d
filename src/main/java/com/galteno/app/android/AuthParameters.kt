package com.galteno.app.android

/**
 * How long the keystore key stays usable after the user authenticates, and whether only strong
 * biometrics may authenticate.
 */
data class AuthParameters(
  val timeoutSeconds: Int,
  val biometricStrongOnly: Boolean,
)
