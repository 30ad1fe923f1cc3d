package com.galteno.app.android

/**
 * Which delivered intents the wake service answers: NEW_TOKEN always, and RECEIVE or
 * RECEIVE_DIRECT_BOOT only when the extras are a wake. Anything else is dropped.
 */
object WakeIntents {
    const val RECEIVE = "com.google.android.c2dm.intent.RECEIVE"
    const val RECEIVE_DIRECT_BOOT = "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT"
    const val NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"

    /** Whether an intent with this action and these extras is handled. */
    fun passes(action: String?, extras: Map<String, Any?>): Boolean = when (action) {
        NEW_TOKEN -> true
        // Message actions must also pass the shape check. A token refresh carries no wake data to
        // check.
        RECEIVE, RECEIVE_DIRECT_BOOT -> isTheWake(extras)
        else -> false
    }

    /** Whether the extras are a plain data message whose developer data is exactly a wake shape. */
    fun isTheWake(extras: Map<String, Any?>): Boolean {
        val type = extras["message_type"]
        if (type != null && type != "gcm") return false   // FCM "gcm"; "deleted_messages" is FCM's own account signal
        // Any such key rejects the whole message rather than being filtered out of the comparison.
        if (extras.keys.any { it.startsWith("gcm.") || it.startsWith("google.c.a.") }) return false
        // Only the developer data remains, e.g. {from, google.message_id, a2m=1, kind=approval}
        // becomes {a2m=1, kind=approval}.
        val developer = extras.filterKeys { key ->
            !key.startsWith("google.") && key !in ENVELOPE
        }
        // The match is exact, so one extra developer key means no wake.
        return WakeMessage.kindOf(developer) != null
    }

    /** Envelope keys that are not part of the developer data. */
    private val ENVELOPE = setOf("from", "message_type", "collapse_key", "androidx.content.wakelockid")
}
