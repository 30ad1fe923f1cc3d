package com.galteno.app.android

/** What the phone reports about itself; null where it cannot tell. */
internal interface PhoneState {
  fun channelBlocked(): Boolean?
  fun screenLockSet(): Boolean
  fun biometric(): BiometricState
  fun batteryRestricted(): Boolean?
  fun lastWake(): Long?

  companion object {
    /** Nothing known: the screen lock is assumed set, everything else unknown. */
    val Unknown: PhoneState = object : PhoneState {
      override fun channelBlocked(): Boolean? = null
      // Unlike the other checks this has no unknown value, so it defaults to true.
      override fun screenLockSet(): Boolean = true
      // Treated like the nulls above: not known either way.
      override fun biometric(): BiometricState = BiometricState.UNKNOWN
      override fun batteryRestricted(): Boolean? = null
      override fun lastWake(): Long? = null
    }
  }
}
