package com.galteno.app.android

/** A build's push delivery: the provider servers are told, and this phone's token with it. */
interface PushSupport {
    /** The provider's name as a server takes it ("fcm"), or null when this build has no push. */
    val provider: String?

    /** This phone's current push token, or null when there is none. */
    suspend fun token(): String?
}
