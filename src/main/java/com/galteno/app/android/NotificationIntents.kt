package com.galteno.app.android

import com.galteno.app.core.NoticeProjection
import com.galteno.app.core.PhoneApi
import com.galteno.app.core.Servers

/**
 * What a notification intent carries, and how it is read back.
 * Extras can hold anything: every field is read defensively, and a
 * malformed intent degrades to "no action" instead of crashing.
 */
object NotificationIntents {
    /**
     * What an opening intent asks for: the home screen (optionally with a
     * [HomeNotice]) or one server's request. null when anything is off-format.
     */
    fun openOf(extras: Map<String, Any?>): Open? {
        return try {
            val server = extras[SERVER]
            val request = extras[REQUEST]
            // Both ids absent means home; only one present fails the next check and gives null.
            if (server == null && request == null) {
                // Home: only when explicitly asked for, and the notice name must parse.
                if (extras["com.galteno.app.OPEN_HOME"] == true) {
                    // An unknown notice name makes openOf return null outright; a missing one
                    // gives Home(null).
                    val notice = extras[HOME_NOTICE]?.let { name ->
                        HomeNotice.entries.firstOrNull { it.name == name }
                            ?: return null
                    }
                    Open.Home(notice)
                } else {
                    null
                }
            } else if (server is String && Servers.isId(server) &&
                request is String && PhoneApi.isRequestId(request)
            ) {
                val answer = extras[ANSWER]
                val note = extras[NOTE]
                // The only answer accepted is "always".
                if (answer != null && answer != "always") return null
                // Likewise an unknown note name rejects the whole intent.
                val quickNote = note?.let { name ->
                    QuickNote.entries.firstOrNull { it.name == name }
                        ?: return null
                }
                // The cast always holds: answer is null or "always" by here.
                Open.Request(server, request, answer as String?, quickNote)
            } else {
                null
            }
        } catch (e: Exception) {
            // A malformed intent degrades to no action
            null
        }
    }

    /**
     * A tap on one entry's action. [Act.allow] true = allow, false = decline;
     * [Act.shown] is what the entry showed (1 to 6 strings, allow only).
     * null when anything is missing or off-format.
     */
    fun actOf(extras: Map<String, Any?>): Act? =
        try {
            val server = extras[SERVER]
            val request = extras[REQUEST]
            val act = extras[ACT]
            val shown = extras[SHOWN]
            // Both ids must be Strings in their valid format before the act is considered.
            if (server is String && Servers.isId(server) &&
                request is String && PhoneApi.isRequestId(request)
            ) {
                // A missing, unknown or non-String act gives null.
                when (act) {
                    // Decline ignores SHOWN and always carries an empty list.
                    DECLINE -> Act(false, server, request, emptyList())
                    // Allow needs an Array, not a List, of 1 to 6 Strings; anything else rejects
                    // the tap.
                    ALLOW ->
                        if (shown is Array<*> && shown.isNotEmpty() && shown.size <= NoticeProjection.MAX_LINES &&
                            shown.all { it is String }
                        ) {
                            Act(true, server, request, shown.map { it as String })
                        } else {
                            null
                        }
                    else -> null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            // Malformed extras can never crash the app or cause any action
            null
        }

    /**
     * For values built by actOf, shown is empty exactly when allow is false.
     */
    data class Act(
        val allow: Boolean,
        val serverId: String,
        val requestId: String,
        /** What the tapped entry listed. */
        val shown: List<String>,
    )

    interface Open {
        data class Home(val notice: HomeNotice? = null) : Open

        data class Request(
            val serverId: String,
            val requestId: String,
            val answer: String?,
            val note: QuickNote?,
        ) : Open
    }

    // Extra keys.
    const val SERVER = "com.galteno.app.SERVER"
    const val REQUEST = "com.galteno.app.REQUEST"

    /** The [HomeNotice] name. */
    const val HOME_NOTICE = "com.galteno.app.HOME_NOTICE"

    /** The action: [ALLOW] or [DECLINE]. */
    const val ACT = "com.galteno.app.ACT"

    /** Values of [ACT]. */
    const val ALLOW = "allow"
    const val DECLINE = "decline"

    /** The entries the notification showed. */
    const val SHOWN = "com.galteno.app.SHOWN"

    /** The answer to open a request with. */
    const val ANSWER = "com.galteno.app.ANSWER"

    /** The [QuickNote] name. */
    const val NOTE = "com.galteno.app.NOTE"
}
