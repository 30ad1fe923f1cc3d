package com.galteno.app.core

/** No strong biometric is set up on this phone. */
class BiometricMissing : Exception("no strong biometric is set up")
