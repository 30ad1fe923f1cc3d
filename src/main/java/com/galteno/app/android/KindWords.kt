/*
 * Maps a request kind to the ten string resources its request sheet shows: title, reading prompt,
 * confirm and decline buttons, scroll hint, time text, outcome texts and decline dialog. The
 * companion's of picks the set by kind.
 */
package com.galteno.app.android

import com.galteno.app.core.RequestKind
import org.jetbrains.compose.resources.StringResource

/** The sheet texts for one request kind. */
internal class KindWords(
    val title: StringResource,
    val read: StringResource,
    val confirm: StringResource,
    val decline: StringResource,
    val scroll: StringResource,
    val within: StringResource,
    val done: StringResource,
    val declined: StringResource,
    val declineTitle: StringResource,
    val declineText: StringResource,
) {
    companion object {
        /**
         * Arguments are positional, so each branch must list them in constructor order: title,
         * read, confirm, decline, scroll, within, done, declined, declineTitle, declineText. Any
         * kind other than SIGNIN, SIGNIN_SWITCH or SENT takes the generic request texts.
         */
        fun of(kind: RequestKind) = when (kind) {
            RequestKind.SIGNIN              -> KindWords(
                Res.string.signin_title, Res.string.signin_read,
                Res.string.signin_yes, Res.string.signin_no,
                Res.string.signin_scroll, Res.string.signin_time_left,
                Res.string.signin_confirmed, Res.string.signin_declined,
                Res.string.signin_decline_title, Res.string.signin_decline_text,
            )
            // This branch and the SENT one reuse request_decline for the decline button and
            // signin_time_left for within. Only SIGNIN has its own decline button text, and only
            // the else branch uses request_within.
            RequestKind.SIGNIN_SWITCH       -> KindWords(
                Res.string.switch_title, Res.string.switch_read,
                Res.string.switch_confirm, Res.string.request_decline,
                Res.string.switch_scroll, Res.string.signin_time_left,
                Res.string.switch_on, Res.string.switch_declined,
                Res.string.switch_decline_title, Res.string.switch_decline_text,
            )
            RequestKind.SENT                -> KindWords(
                Res.string.sent_title, Res.string.sent_read,
                Res.string.sent_confirm, Res.string.request_decline,
                Res.string.sent_scroll, Res.string.signin_time_left,
                Res.string.sent_confirmed, Res.string.sent_declined,
                Res.string.sent_decline_title, Res.string.sent_decline_text,
            )
            else                            -> KindWords(
                Res.string.request_title, Res.string.request_read,
                Res.string.request_approve, Res.string.request_decline,
                Res.string.request_scroll, Res.string.request_within,
                Res.string.request_approved, Res.string.request_declined,
                Res.string.request_decline_title, Res.string.request_decline_text,
            )
        }
    }
}
