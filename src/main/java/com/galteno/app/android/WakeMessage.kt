package com.galteno.app.android

/**
 * The wake payload shapes. A data map is a wake only when it equals one of them exactly, so a map
 * carrying any other field is not a wake.
 */
object WakeMessage {
    /**
     * Returns the [WakeKind] this data map is, null for ordinary payload or when it has a notification.
     */
    fun wakeOf(data: Map<String, String>, hasNotification: Boolean): WakeKind? {
        // Checked first: a message with a notification is never a wake, even with an exact shape.
        if (hasNotification) return null
        return kindOf(data)
    }

    /** The kind a data map is an exact wake of, or null for anything else. */
    fun kindOf(data: Map<String, Any?>): WakeKind? = when (data) {
        // Map equality compares entries, not order or map type. The values must be the strings "1"
        // and "approval", so a non-string value never matches.
        SHAPE -> WakeKind.APPROVAL
        SIGNIN_SHAPE -> WakeKind.SIGNIN
        else -> null
    }

    /** Whether this data map is a wake and nothing but one. */
    fun isWake(data: Map<String, String>, hasNotification: Boolean): Boolean =
        wakeOf(data, hasNotification) != null

    /** The approval wake's exact shape. */
    val SHAPE = mapOf("a2m" to "1", "kind" to "approval")

    /** The sign-in wake's exact shape. */
    val SIGNIN_SHAPE = mapOf("a2m" to "1", "kind" to "signin")
}
