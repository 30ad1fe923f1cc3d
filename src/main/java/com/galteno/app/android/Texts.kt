package com.galteno.app.android

import com.galteno.app.core.ApprovalFailure
import com.galteno.app.core.PairingFailure
import com.galteno.app.core.StatementRefusal
import org.jetbrains.compose.resources.StringResource
import com.galteno.app.android.Res.string as R

/** Every screen's sentences.
 *
 * Each table maps one of the core's outcomes, or one of the app's own notes, to the sentence it turns into. */
object Texts {

    /** Why pairing stopped. */
    fun of(f: PairingFailure): StringResource = when (f) {
        // This `when` has no else branch, so adding a PairingFailure value stops the build until
        // it gets its own sentence here.
        PairingFailure.NOT_A_CODE -> R.pairing_not_a_code
        PairingFailure.BAD_NAME -> R.pairing_bad_name
        PairingFailure.REFUSED -> R.pairing_refused
        PairingFailure.UNREACHABLE -> R.pairing_unreachable
        PairingFailure.BAD_ANSWER -> R.pairing_bad_answer
        PairingFailure.KEYS -> R.pairing_keys
        PairingFailure.NO_BIOMETRIC -> R.pairing_no_biometric
        PairingFailure.EXPIRED -> R.pairing_expired
        PairingFailure.UNREACHED_IN_TIME -> R.pairing_unreached_in_time
        PairingFailure.WRONG_DEVICE -> R.pairing_wrong_device
        PairingFailure.TOO_MANY -> R.pairing_too_many
        PairingFailure.LIST_UNREADABLE -> R.pairing_list_unreadable
        PairingFailure.NOT_KEPT -> R.pairing_not_kept
        PairingFailure.NOT_PROVEN -> R.pairing_not_proven
        PairingFailure.CANCELLED -> R.pairing_cancelled
        PairingFailure.SUPERSEDED -> R.pairing_superseded
        PairingFailure.WORD_REFUSED -> R.pairing_word_refused
        PairingFailure.HELD -> R.pairing_held
        PairingFailure.GOING_ON -> R.pairing_going_on
    }

    /** Why an approval could not be answered. */
    fun of(f: ApprovalFailure): StringResource = when (f) {
        // This is exhaustive over ApprovalFailure with no else, so every new value needs a
        // sentence before this compiles.
        ApprovalFailure.SESSION -> R.approval_session
        ApprovalFailure.REFUSED -> R.approval_refused
        ApprovalFailure.UNREACHABLE -> R.approval_unreachable
        ApprovalFailure.BAD_ANSWER -> R.approval_bad_answer
        ApprovalFailure.KEYS -> R.approval_keys
        ApprovalFailure.EXPIRED -> R.approval_expired
        ApprovalFailure.WRONG_DEVICE -> R.approval_wrong_device
        ApprovalFailure.KEY_INVALIDATED -> R.approval_key_invalidated
        ApprovalFailure.NO_BIOMETRIC -> R.approval_no_biometric
        ApprovalFailure.NOT_WAITING -> R.approval_not_waiting
        ApprovalFailure.KEYS_NOT_READ -> R.approval_keys_not_read
        ApprovalFailure.NOT_QUICK -> R.approval_not_quick
        ApprovalFailure.TOO_LATE -> R.approval_too_late
        ApprovalFailure.CHOOSE_AGAIN -> R.approval_choose_again
        ApprovalFailure.NOT_CONFIRMED -> R.approval_not_confirmed
    }

    /** What the quick path said instead of deciding. */
    fun of(n: QuickNote): StringResource = when (n) {
        // The same holds here: a new QuickNote must be given a sentence.
        QuickNote.NOT_QUICK -> R.quick_note_not_quick
        QuickNote.OTHER_WORDS -> R.quick_note_other_words
        QuickNote.CANCELLED -> R.quick_note_cancelled
        QuickNote.NOT_IN_FRONT -> R.quick_note_not_in_front
        QuickNote.NOT_DONE -> R.quick_note_not_done
        QuickNote.SETTING_OFF -> R.quick_note_setting_off
        QuickNote.DECLINE_FAILED -> R.quick_note_decline_failed
    }

    /** The home screen's own messages. */
    fun of(n: HomeNotice): StringResource = when (n) {
        // Shares the approval screen's sentence.
        HomeNotice.NOT_WAITING -> R.approval_not_waiting
        HomeNotice.SERVER_GONE -> R.home_notice_server_gone
        HomeNotice.CANNOT_OPEN -> R.home_notice_cannot_open
    }

    /** The details view's notes. */
    fun of(n: DetailsNote): StringResource = when (n) {
        // A new DetailsNote fails to compile until it is mapped.
        DetailsNote.ON -> R.details_on
        DetailsNote.OFF -> R.details_off
        DetailsNote.OFF_HERE -> R.details_off_here
        DetailsNote.OLDER -> R.details_older
        DetailsNote.CANCELLED -> R.details_cancelled
        DetailsNote.REFUSED -> R.details_refused
        DetailsNote.UNREACHABLE -> R.details_unreachable
        DetailsNote.KEYS -> R.details_keys
    }

    /** The sentence for a known note, or null for no note or an unknown one. */
    fun ofNote(note: String?): StringResource? = when (note) {
        "ask_first" -> R.note_ask_first
        "untied" -> R.note_untied
        "held" -> R.note_held
        "runs" -> R.note_runs
        "not_permitted" -> R.note_not_permitted
        "no_token" -> R.note_no_token
        "not_yours" -> R.note_not_yours
        "organization" -> R.note_organization
        // No note and an unrecognised note both give null. Keys are matched exactly, so a
        // different case counts as unknown.
        null -> null
        else -> null
    }

    /** What a grant will answer; anything unknown reads as once. */
    fun ofAnswer(answer: String): StringResource = when (answer) {
        "once" -> R.answer_once
        "always" -> R.answer_always
        "1h" -> R.answer_1h
        "24h" -> R.answer_24h
        else -> R.answer_once
    }

    /** Why a statement was refused. */
    fun of(r: StatementRefusal): StringResource = when (r) {
        // Every StatementRefusal needs its own sentence, and the lack of an else means none can be
        // missed.
        StatementRefusal.NOT_A_STATEMENT -> R.refusal_not_a_statement
        StatementRefusal.OTHER_TENANT -> R.refusal_other_tenant
        StatementRefusal.OTHER_KIND -> R.refusal_other_kind
        StatementRefusal.OTHER_REQUEST -> R.refusal_other_request
        StatementRefusal.OTHER_ANSWER -> R.refusal_other_answer
        StatementRefusal.NO_LINES -> R.refusal_no_lines
        StatementRefusal.TOO_LONG -> R.refusal_too_long
        StatementRefusal.CHALLENGE_MISMATCH -> R.refusal_challenge_mismatch
    }

    /** Milliseconds as minutes and seconds, rounded up to the next whole second; negative counts as zero. */
    fun minutesSeconds(millis: Long): Pair<Int, Int> {
        // Adding 999 before the whole division rounds any part of a second up, so 1 ms gives 0:01
        // rather than 0:00 and 60001 ms gives 61 s, shown as 1 minute 1 second. Negative values
        // are first raised to zero, giving 0:00.
        val s = (millis.coerceAtLeast(0) + 999) / 1000
        // The seconds part is always 0 to 59. The minutes part holds the remaining whole minutes,
        // converted to Int.
        return (s / 60).toInt() to (s % 60).toInt()
    }
}
