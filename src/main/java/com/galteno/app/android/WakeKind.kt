package com.galteno.app.android

/**
 * A wake's kind: `approval` or `signin`.
 */
enum class WakeKind { APPROVAL, SIGNIN }
