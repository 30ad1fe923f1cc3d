/*
 * Names each reason the screen may refuse to show a statement, and pairs each with the sentence
 * the owner reads, so a refusal can be shown without further wording.
 */
package com.galteno.app.core

/**
 * Why the screen refuses to show a statement, in the owner's language.
 */
enum class StatementRefusal(val sentence: String) {
    NOT_A_STATEMENT("The server sent something that is not a statement this app can show."),
    OTHER_TENANT("The statement is for another organisation than this phone is paired with."),
    OTHER_KIND("The statement is about another kind of request than the one you opened."),
    OTHER_REQUEST("The statement is about another request than the one you opened."),
    /**
     * One refusal covers both a wrong call answer and a wrong sign-in number, so its sentence
     * names both cases.
     */
    OTHER_ANSWER("The statement asks for another answer than this screen gives. " +
        "For a sign-in: another number than the one you typed."),
    NO_LINES("The statement says nothing to approve."),
    TOO_LONG("The statement is too long to show."),
    CHALLENGE_MISMATCH("The statement does not match what the server asked this phone to sign."),
}
