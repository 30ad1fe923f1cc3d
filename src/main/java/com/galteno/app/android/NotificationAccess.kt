package com.galteno.app.android

/** Whether the system will show/ask the notification permission. */
interface NotificationAccess {
    /** Whether the permission can still be asked for. */
    val canAsk: Boolean

    /** The system-level runtime permission currently granted. */
    fun enabled(): Boolean
}
