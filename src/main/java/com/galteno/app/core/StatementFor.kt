package com.galteno.app.core

/**
 * What a statement is checked against: the kind of request the screen opened and the word
 * that kind goes by on the wire.
 */
sealed interface StatementFor {
    val kind: RequestKind
    /**
     * Every kind goes by its request kind's wire word unless it overrides this, as only Sent does.
     */
    val wire: String get() = kind.wire

    /** A request to run a call. */
    data object Call : StatementFor { override val kind = RequestKind.ACTION }

    /** A request to run a call, answered with one of the longer answers in [StatementCheck.LONGER]. */
    data class CallAnswer(val answer: String) : StatementFor {
        override val kind = RequestKind.ACTION

        init {
            // Any other answer throws on construction, so a CallAnswer always holds one of the
            // longer answers.
            require(answer in StatementCheck.LONGER) { "a longer answer is 1h, 24h or always" }
        }
    }

    /** A quick call, checked as an action. */
    data object QuickCall : StatementFor { override val kind = RequestKind.ACTION }

    /** Starting a sign-in. [typed] is the number the owner typed. */
    class SignIn(val typed: String) : StatementFor {
        override val kind = RequestKind.SIGNIN

        /**
         * The string form leaves out [typed], so the typed number never appears where this object
         * is printed.
         */
        override fun toString(): String = "SignIn"
    }

    /** Switching the signed-in organisation. */
    data object SignInSwitch : StatementFor { override val kind = RequestKind.SIGNIN_SWITCH }

    /** A sent confirmation; its wire word is its own [sentKind], which must be one of the phone's sent kinds. */
    data class Sent(val sentKind: String) : StatementFor {
        override val kind = RequestKind.SENT
        /**
         * The wire word is the sent kind itself, not the shared word of RequestKind.SENT.
         */
        override val wire: String get() = sentKind
        init { require(RequestKind.isSentKind(sentKind)) { "a sent confirmation's kind is none of the phone's own" } }
    }
}
