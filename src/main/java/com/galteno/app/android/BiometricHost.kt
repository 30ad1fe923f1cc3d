package com.galteno.app.android

import android.app.Activity

/**
 * The activity the keystore authenticates the user against.
 * A null value means no activity is attached to show the prompt from.
 */
class BiometricHost {
  /** The activity a screen is currently attached to. */
  @Volatile
  var activity: Activity? = null
}
