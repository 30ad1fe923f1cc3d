package com.galteno.app.core

/**
 * Why a phone-API call did not produce an answer.
 */
sealed class PhoneApiError(message: String) : Exception(message) {
    /** The server did not accept this phone's session (401). */
    class Unauthorized : PhoneApiError("the server did not accept this phone's session")

    /** A refusal, with the HTTP status the server answered. */
    open class Refused(val status: Int) : PhoneApiError("the server refused ($status)")

    /** The server says the confirmation was used already; it is too late to decline it. */
    class TooLate : PhoneApiError("the server says the confirmation was used already")

    /** The server says this approval cannot be confirmed. */
    class NotConfirmed : Refused(409)

    /** The server says the call is not waiting for an approval any more. */
    class NotWaiting : Refused(409)

    /** The server says this is not the number the sign-in page shows. */
    class NotTheNumber : PhoneApiError("the server says this is not the number the sign-in page shows")

    /** What the answer allows changed since it was shown: choose again. */
    class ChooseAgain(status: Int) : Refused(status)

    /** The answer did not have the shape this app expects. */
    class Malformed(what: String) : PhoneApiError("the server's answer is not what this app expects: $what")

    /** The server could not be reached. */
    class Unreachable(cause: Throwable) : PhoneApiError("the server could not be reached")
}
