package com.galteno.app.android

/**
 * Every stable `testTag` value the UI sets. Values ending in `-` are prefixes that get a
 * per-row suffix appended.
 */
object Tags {
    // screens
    const val OPEN_PAIRING = "open-pairing"
    const val APPROVE = "approve"
    const val CANCEL_PAIRING = "cancel-pairing"
    const val ASK_AGAIN = "ask-again"
    const val PAIRING_ENDED = "pairing-ended"
    const val REQUEST_ENTRY = "request-entry"
    const val ENTRY_KIND = "entry-kind"
    const val SERVER_LINE = "server-line"
    const val STATEMENT_SCROLL = "statement-scroll"
    const val STATEMENT_END = "statement-end"
    const val STATEMENT_LINE = "statement-line"

    // answer controls on the Approve screen
    const val ANSWER = "answer-"
    const val ANSWERS_NOTE = "answers-note"

    /** Settings, 'appearance'. */
    const val APPEARANCE = "appearance-"
    const val COLOUR = "colour-"
    const val ADD_SERVER = "add-server"
    // the paired home
    const val SERVER_ROW = "server-row"
    const val SERVER_NAME = "server-name"
    const val SEND_NUMBER = "send-number"
    const val SETTINGS_CHECK = "settings-check"
    const val SETTINGS_DEVICE_CHECK = "settings-device-check"
    const val SETTINGS_APPEARANCE = "settings-appearance"
    const val FORGET_PAIRING = "forget-pairing"
    // the tell-the-server screen
    const val BACK_TO_PAIRING = "back-to-pairing"

    /**
     * Tests find the value, not the name. This one and ALLOW_NOTIFICATIONS carry a lead word their
     * names lack.
     */
    const val WITHOUT_MAIL = "pair-without-mail"
    const val OFFER_YES = "offer-yes"
    const val OFFER_NO = "offer-no"

    const val ALLOW_NOTIFICATIONS = "settings-allow-notifications"
    const val NOTIFICATIONS_OFF = "notifications-off"
    /** Rename a server in Settings. */
    const val RENAME_FIELD = "rename-field"
    const val DIGITS = "digits"
    // the pairing-error notice
    const val NOTICE = "notice"; const val FINGERPRINT = "fingerprint"
    const val PROOF = "server-proof"; const val DECLINE = "decline"
    // settings
    const val GRADE = "server-grade"
    const val DETAILS_SWITCH = "details-switch"
    const val QUICK_SWITCH = "quick-switch"
    // The result of the re-check: which server it was, and whether it checked out.
    const val CHECK_SERVER = "check-server-"
    const val CHECK_MARK = "check-mark-"
    const val CHECK_LINE = "check-line-"
    /**
     * These exact tags share 'check-' but start with none of the prefixes above, so prefix lookups
     * miss them.
     */
    const val CHECK_AGAIN = "check-again"
    const val CHECK_DEVICE = "check-device"
    // fix this
    const val CHECK_FIX = "check-fix-"
    // the word this phone grants
    const val WORD_FIELD = "word-field"
    const val CHECK_WORD = "check-word"
}
