/*
 * Maps three exception types onto the core key errors and passes any other exception through
 * untouched.
 */
package com.galteno.app.android

import android.security.keystore.KeyPermanentlyInvalidatedException
import com.galteno.app.core.BiometricMissing
import com.galteno.app.core.KeyInvalidated
import com.galteno.app.core.SigningDeclined

/** Translates Keystore failures into the platform-independent key errors. */
internal object KeyErrors {
  /**
   * Matching is by type, so subclasses map too; an unmatched exception comes back as the same
   * instance.
   */
  fun translate(e: Exception): Exception = when (e) {
    is KeyPermanentlyInvalidatedException -> KeyInvalidated()
    is BiometricCancelled -> SigningDeclined()
    is NoStrongBiometric -> BiometricMissing()
    else -> e
  }
}
