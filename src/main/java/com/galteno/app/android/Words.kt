package com.galteno.app.android

/**
 * The words the phone's prompts speak.
 */
interface Words {
    /** Subtitle of the prompt that offers detailed notifications. */
    val detailsPromptSubtitle: String
        get() = "Switch on notifications that say which call waits"

    /** The lead line of the pairing prompt, naming the other device's [host]. */
    fun pairPromptSubtitle(host: String): String

    /** Title of the pairing prompt. */
    val pairPromptTitle: String

    /** Title of the sign-in prompt. */
    val signInPromptTitle: String

    /** Title of the prompt that releases an approval key. */
    val approvePromptTitle: String

    /** Title of the switch prompt. */
    val switchPromptTitle: String

    /** Title of the banner shown when a request was sent. */
    val sentPromptTitle: String
}
