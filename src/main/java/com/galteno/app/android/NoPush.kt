package com.galteno.app.android

/** The push support on a device with no push delivery: no provider and no token. */
object NoPush : PushSupport {
    override val provider: String? = null
    /**
     * This is always null, so callers must cope without a token.
     */
    override suspend fun token(): String? = null
}
