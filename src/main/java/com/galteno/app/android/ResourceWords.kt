/*
 * Supplies the Words prompt texts from Android string resources, with the Application as the
 * context for every lookup. None of the texts is stored, so each property gives the string for the
 * app's current resources.
 */
package com.galteno.app.android

import android.app.Application

/** The prompt words, read from the app's string resources on each access. */
class ResourceWords(private val app: Application) : Words {
    override val pairPromptTitle: String get() = app.getString(R.string.pair_prompt_title)
    /**
     * The host fills the format placeholder in pair_prompt_subtitle.
     */
    override fun pairPromptSubtitle(host: String): String = app.getString(R.string.pair_prompt_subtitle, host)
    override val approvePromptTitle: String get() = app.getString(R.string.approve_prompt_title)
    override val signInPromptTitle: String get() = app.getString(R.string.signin_prompt_title)
    override val switchPromptTitle: String get() = app.getString(R.string.switch_prompt_title)
    override val sentPromptTitle: String get() = app.getString(R.string.sent_prompt_title)
    override val detailsPromptSubtitle: String get() = app.getString(R.string.details_prompt_subtitle)
}
