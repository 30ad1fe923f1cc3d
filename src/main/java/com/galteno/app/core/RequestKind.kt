package com.galteno.app.core

// What kind of request an announcement stands for.
enum class RequestKind(val wire: String) {
    ACTION("action"),

    SIGNIN("signin"),

    SIGNIN_SWITCH("signin-switch"),

    // A sent kind outside the reserved spellings.
    SENT(""),

    // Any other value.
    UNKNOWN("");

    companion object {
        /**
         * Counted in chars, all ASCII after the charset check.
         */
        const val SENT_MAX = 40

        // A sent kind is 1 to SENT_MAX of a-z, 0-9 and '-', and never
        // one of the reserved spellings.
        fun isSentKind(s: String): Boolean =
            s.length in 1..SENT_MAX && s.all { it in 'a'..'z' || it in '0'..'9' || it == '-' } &&
                s != ACTION.wire && s != SIGNIN.wire && s != SIGNIN_SWITCH.wire && s != NEVER_SENT

        // A reserved spelling that is never a sent kind.
        const val NEVER_SENT = "signin-switch-off"

        // Absent codes an action; otherwise the value is classified.
        fun ofList(present: Boolean, value: JValue?): RequestKind = when {
            // Only a missing field means an action; a present null or non-string is UNKNOWN.
            !present -> ACTION
            value == JStr(ACTION.wire) -> ACTION
            value == JStr(SIGNIN.wire) -> SIGNIN
            value == JStr(SIGNIN_SWITCH.wire) -> SIGNIN_SWITCH
            // "action-2" is SENT; "Action" and "signin-switch-off" are UNKNOWN.
            value is JStr && isSentKind(value.value) -> SENT
            else -> UNKNOWN
        }
    }
}
