package com.galteno.app.android

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.spec.ECGenParameterSpec

/**
 * Compiles a [KeyPlan] into the platform specification. Deliberately thin: the security model
 * itself lives in the plan, the only code here is the version gating the plan cannot carry — the
 * method `setUserAuthenticationParameters` exists only from API 30.
 */
internal object KeySpecs {
  /**
   * strongBox is the caller's view of available hardware; the plan can only veto it, never force
   * it.
   */
  fun build(plan: KeyPlan, strongBox: Boolean, api: Int = Build.VERSION.SDK_INT): KeyGenParameterSpec {
    // Only the SIGN purpose is ever requested.
    check(plan.signOnly) { "every key of this app signs only" }
    val builder = KeyGenParameterSpec
      .Builder(plan.alias, KeyProperties.PURPOSE_SIGN)
      .setAlgorithmParameterSpec(ECGenParameterSpec(plan.curve))
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setUserAuthenticationRequired(plan.userAuthenticationRequired)
      .setUnlockedDeviceRequired(plan.unlockedDeviceRequired)
      // StrongBox where present, the generator's TEE where not; the recorded security level says
      // which it was.
      .setIsStrongBoxBacked(strongBox && plan.strongBoxPreferred)
    // Enrollment invalidation and validity are set only for keys that require authentication;
    // other keys keep the platform defaults.
    if (plan.userAuthenticationRequired) {
      builder.setInvalidatedByBiometricEnrollment(plan.invalidatedByBiometricEnrollment)

      val params = plan.authParameters
      if (params != null) {
        // A plan made for API 30 but built on an older device fails here instead of calling a
        // missing method.
        check(api >= Build.VERSION_CODES.R) { "setUserAuthenticationParameters exists from API 30" }
        check(params.biometricStrongOnly) { "strong biometric only" }
        setAuthParameters(builder, params.timeoutSeconds, KeyProperties.AUTH_BIOMETRIC_STRONG)
      } else {
        // With no parameters a legacy validity is mandatory; a plan with neither throws
        // IllegalStateException.
        val validity = checkNotNull(plan.legacyValiditySeconds) { "a validity below API 30" }
        @Suppress("DEPRECATION")
        // The legacy contract, and the only one API 28-29 knows.
        builder.setUserAuthenticationValidityDurationSeconds(validity)
      }
    }
    return builder.build()
  }

  /** Called only after the API 30 check in [build]. */
  @Suppress("ReturnValueIgnored")
  private fun setAuthParameters(builder: KeyGenParameterSpec.Builder, timeout: Int, type: Int) {
    builder.setUserAuthenticationParameters(timeout, type)
  }
}
