package com.galteno.app.android

/** What the strong biometric can do right now, with words describing it to the user. */
enum class BiometricState(val words: String, val ready: Boolean) {
  /**
   * ready is true only for READY.
   */
  READY("a strong biometric is set up", true),
  NONE_ENROLLED("no strong biometric is set up", false),
  NO_HARDWARE("this phone has no strong biometric sensor", false),
  UNAVAILABLE("the biometric sensor is not available right now", false),
  UPDATE_REQUIRED("the phone needs a security update before it can use its biometric", false),
  /**
   * Also reported when no activity is attached to read the state from.
   */
  UNKNOWN("Android 9 reports this only when the approval key is made", false),
}
