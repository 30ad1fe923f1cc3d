package com.galteno.app.android

/**
 * New push tokens as the provider hands them over: each is kept as pending for every server until
 * registered there, and passed on to the running app, if one listens.
 */
internal object PushTokens {
    /** Told of each new token; null while no controller runs. */
    @Volatile
    var listener: ((String) -> Unit)? = null

    /** Whether [s] can be sent as a token: 1 to [MAX] printable ASCII characters, no spaces. */
    fun isToken(s: String): Boolean = s.length in 1..MAX && s.all { it in '!'..'~' }

    /**
     * Saves [token] into every server's pending store, then tells [listener]. A malformed token is
     * dropped; a store that fails to save keeps its earlier token, and the others still get this one.
     */
    fun arrived(pending: List<PendingPushToken>, token: String) {
        if (!isToken(token)) return
        for (p in pending) runCatching { p.save(token) }
        listener?.invoke(token)
    }

    /** The longest token a server takes. */
    const val MAX = 4096
}
