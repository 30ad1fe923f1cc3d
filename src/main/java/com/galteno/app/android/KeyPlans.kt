package com.galteno.app.android

import android.os.Build

/** The key plans this app uses; [KeySpecs.build] turns one into the platform type. */
internal object KeyPlans {
  /**
   * These name the Keystore entries; changing one makes lookups miss keys already stored under the
   * old name.
   */
  const val CHECK_APPROVAL_ALIAS: String = "a2m.device-check.approval"
  const val CHECK_DEVICE_ALIAS: String = "a2m.device-check.device"
  const val CURVE: String = "secp256r1"
  /**
   * Every plan refuses a lower API; require throws IllegalArgumentException.
   */
  const val MIN_API: Int = 28

  /**
   * The enrollment-time operator proof (the approval-signing key). Every signature demands a fresh
   * strong biometric.
   */
  fun approval(api: Int, alias: String = CHECK_APPROVAL_ALIAS): KeyPlan {
    require(api >= MIN_API) { "the app needs Android 9 (API 28) or newer" }
    return KeyPlan(
      alias = alias,
      curve = CURVE,
      signOnly = true,
      digestSha256Only = true,
      userAuthenticationRequired = true,
      // API 30: 0 seconds means a fresh strong biometric on every signature. On API 28-29 this
      // parameter does not exist.
      authParameters = if (api >= Build.VERSION_CODES.R) {
        // The plan must say strong-only itself: KeySpecs.build checks the flag and fails without
        // it.
        AuthParameters(0, biometricStrongOnly = true)
      } else {
        // Null here is what sends KeySpecs.build down the legacy validity path.
        null
      },
      // The same contract on legacy devices: -1 is "every use" there.
      legacyValiditySeconds = if (api < Build.VERSION_CODES.R) -1 else null,
      // A newly enrolled biometric invalidates the key.
      invalidatedByBiometricEnrollment = true,
      unlockedDeviceRequired = false,
      strongBoxPreferred = true,
    )
  }

  /** The recovery hint must be readable without biometrics. */
  fun peek(api: Int, alias: String): KeyPlan {
    // No authentication and no StrongBox preference, so this key is usable without any biometric
    // prompt.
    require(api >= MIN_API) { "the app needs Android 9 (API 28) or newer" }
    return KeyPlan(
      alias = alias,
      curve = CURVE,
      signOnly = true,
      digestSha256Only = true,
      userAuthenticationRequired = false,
      authParameters = null,
      legacyValiditySeconds = null,
      invalidatedByBiometricEnrollment = false,
      unlockedDeviceRequired = false,
      strongBoxPreferred = false,
    )
  }

  /** The device key: signs with no operator present, but only while the device is unlocked. */
  fun device(api: Int, alias: String = CHECK_DEVICE_ALIAS): KeyPlan {
    // Unlocked-device-required without user authentication: usable unattended, refused while the
    // device is locked.
    require(api >= MIN_API) { "the app needs Android 9 (API 28) or newer" }
    return KeyPlan(
      alias = alias,
      curve = CURVE,
      signOnly = true,
      digestSha256Only = true,
      userAuthenticationRequired = false,
      authParameters = null,
      legacyValiditySeconds = null,
      invalidatedByBiometricEnrollment = false,
      unlockedDeviceRequired = true,
      strongBoxPreferred = false,
    )
  }
}
