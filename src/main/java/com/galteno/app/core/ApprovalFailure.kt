/*
 * Lists the reasons an approval can fail, each carrying the exact sentence the screen shows for
 * it. Changing a sentence changes what users read. Nothing in this enum decides which case
 * applies; the code that reports a failure picks the constant.
 */
package com.galteno.app.core

/**
 * Why an approval did not go through. The screen shows its [sentence].
 */
enum class ApprovalFailure(val sentence: String) {
    SESSION("The server did not accept this phone. If it was removed on the website, pair it again."),

    REFUSED("The server refused. The call may have been answered already or have expired."),

    UNREACHABLE("The server could not be reached."),

    BAD_ANSWER("The server's answer is not what this app expects."),

    KEYS("This phone could not use its keys."),

    EXPIRED("This request is no longer shown long enough to approve; open it again."),

    WRONG_DEVICE("The server named another phone than this one."),

    /**
     * This sentence gives a recovery step (forget the server, pair again), while KEYS gives none.
     * Keep the two cases distinct where a failure is mapped.
     */
    KEY_INVALIDATED("A new fingerprint or face was added to this phone, so its approval key no longer works. Forget this server in Settings and pair the phone again."),

    NO_BIOMETRIC("The approval key needs a strong biometric (a fingerprint, or a face unlock of the strong class). Set one up in the phone's settings."),

    NOT_WAITING("This request no longer waits. It was answered or declined, or its time ran out."),

    /**
     * Unlike KEYS, this sentence promises a retry on coming to the front and on pull-down. It fits
     * only a failure those retries can clear.
     */
    KEYS_NOT_READ("This phone's keys could not be read just now. The app tries again whenever it comes to the front, and when you pull down to look again."),

    NOT_QUICK("This call can be approved only here in the app, after reading its whole request."),

    TOO_LATE("This change was confirmed already and the website has used it. It is too late to decline it here."),

    CHOOSE_AGAIN("What this answer would allow has changed. Choose again."),

    NOT_CONFIRMED("This approval could not be confirmed, and nothing was approved. Open the request again.");
}
