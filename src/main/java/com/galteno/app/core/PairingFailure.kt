/*
 * Lists the ways a pairing can fail, and each constant carries the sentence shown to the person.
 * The companion's ofReason turns a reason word from the server into one of six constants: HELD,
 * CANCELLED, WORD_REFUSED, SUPERSEDED, EXPIRED or REFUSED. The other constants cannot come from
 * ofReason.
 */
package com.galteno.app.core

/**
 * A failed attempt, as the sentence the person sees.
 */
enum class PairingFailure(val sentence: String) {
    NOT_A_CODE(
        "This is not an GalteNo pairing code. Scan the code shown on the website's Security page.",
    ),
    BAD_NAME("A phone's name is 1 to 40 visible characters."),

    /**
     * This is also what ofReason returns for an unknown reason word or for null, so its sentence
     * has to fit any refusal.
     */
    REFUSED("This pairing code cannot be used; start again on the website."),

    UNREACHABLE("The server could not be reached. Check the connection and start again."),
    BAD_ANSWER("The server's answer is not what this app expects. Start again on the website."),
    KEYS("This phone could not make or use its keys."),

    NO_BIOMETRIC(
        "The approval key needs a strong biometric (a fingerprint, or a face unlock of the strong class). " +
        "Set one up in the phone's settings, then scan the code again.",
    ),
    /**
     * ofReason gives this for the server's word "expired". UNREACHED_IN_TIME below covers the case
     * where the server was never reached before the time ran out.
     */
    EXPIRED("The pairing was not confirmed in time; start again on the website."),
    UNREACHED_IN_TIME(
        "The server could not be reached before the pairing's time ran out. " +
            "Start again on the website; if it lists this phone already, remove it there first.",
    ),
    WRONG_DEVICE("The server named another phone than this one. Do not use this pairing; start again on the website."),
    /**
     * The limit of 8 is written into the text and is not read from any constant in this enum.
     */
    TOO_MANY("This phone holds 8 servers, the most it can. Forget one first."),
    LIST_UNREADABLE(
        "This phone's list of servers could not be read. Nothing was deleted or changed. " +
            "The app tries again whenever it comes to the front; if this stays, " +
            "clear the app's storage in the phone's settings and pair again.",
    ),
    NOT_KEPT("This phone could not save the pairing. Nothing was sent."),

    GOING_ON("A pairing is going on. Finish it or forget it first."),

    NOT_PROVEN("This server could not prove itself with the word. Start again on the website."),

    CANCELLED("The pairing was ended on the website."),

    SUPERSEDED("A newer pairing code replaced this one. Scan the new code."),

    WORD_REFUSED("The word was wrong too often. Start again on the website."),

    /**
     * This is the only sentence with a %s placeholder, so it must be formatted with a value before
     * it is shown.
     */
    HELD("The organisation's mail settings were changed. Phones can be paired again after %s."),
    ;

    /**
     * The server's word "refused" maps to WORD_REFUSED, not REFUSED, so the two constants are not
     * interchangeable.
     */
    companion object {
        /** Maps a server's reason word to its failure; any other word, or none, is REFUSED. */
        fun ofReason(reason: String?): PairingFailure = when (reason) {
            "held" -> HELD
            "cancelled" -> CANCELLED
            "refused" -> WORD_REFUSED
            "superseded" -> SUPERSEDED
            "expired" -> EXPIRED
            else -> REFUSED
        }
    }
}
