package com.galteno.app.android

/** The user dismissed the biometric prompt. */
class BiometricCancelled : Exception("cancelled")
