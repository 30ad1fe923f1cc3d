package com.galteno.app.android

import com.galteno.app.core.PairingFailure

/** A pairing that has ended, and why. */
data class PairingEndedNotice(
  /** Host of the endpoint whose pairing ended. */
  val host: String,
  /** The failure that ended it. */
  val why: PairingFailure,
  /** When the hold ends, as readable text. */
  val heldUntil: String? = null,
)
