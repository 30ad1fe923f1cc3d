package com.galteno.app.android

import com.galteno.app.core.P256PublicKey

/** A made key: the public part and its report. */
class MadeKey(
    val publicKey: P256PublicKey,
    val report: KeyReport,
)
