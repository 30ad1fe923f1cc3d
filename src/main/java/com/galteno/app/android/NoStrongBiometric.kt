package com.galteno.app.android

/** No strong biometric is available. */
class NoStrongBiometric : Exception("no strong biometric")
