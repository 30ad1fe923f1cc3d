/*
 * Maps each constant of the check, mark, fix and theme types to its Compose string resource
 * through exhaustive `when` expressions, and maps a grade code string to a resource or null. The
 * maps keep no state and need no call order. Callers pass a value and resolve the returned
 * `StringResource` themselves.
 */
package com.galteno.app.android

import org.jetbrains.compose.resources.StringResource

/**
 * Wording for status checks: maps each check, mark, fix and appearance
 * to its string resource.
 */
object CheckTexts {
  /** What a mark is called. */
  fun of(m: Mark): StringResource = when (m) {
    // This `when` is an expression with no else branch, so it must be exhaustive: a new Mark case
    // fails to compile until it gets a string here.
    Mark.OK -> Res.string.check_mark_ok
    Mark.ATTENTION -> Res.string.check_mark_attention
    Mark.NOT_CHECKED -> Res.string.check_mark_not_checked
  }

  /** What a correction is called. */
  fun of(f: CheckFix): StringResource = when (f) {
    CheckFix.ALLOW_NOTIFICATIONS -> Res.string.check_fix_allow_notifications
    // Keys need not match constant names: CHANNEL_SETTINGS maps to check_fix_channel, so a search
    // by constant name will miss it.
    CheckFix.CHANNEL_SETTINGS -> Res.string.check_fix_channel
    CheckFix.SECURITY_SETTINGS -> Res.string.check_fix_security
    CheckFix.BATTERY_SETTINGS -> Res.string.check_fix_battery
  }

  /** What a theme is called. */
  fun of(a: Appearance): StringResource = when (a) {
    // These keys use the appearance_ prefix, not the check_ prefix that the other maps use.
    Appearance.SYSTEM -> Res.string.appearance_system
    Appearance.DARK -> Res.string.appearance_dark
    Appearance.LIGHT -> Res.string.appearance_light
  }

  /** What an assurance grade code is called; null for a code not known here. */
  fun ofGrade(grade: String?): StringResource? = when (grade) {
    "calls" -> Res.string.grade_calls
    "passkey" -> Res.string.grade_passkey
    else -> null // unknown grade: no text
  }

  /**
   * What a check result is called. Each constant maps to check_ plus its lowercased name, for
   * example SERVER_BAD_ANSWER to check_server_bad_answer. There is no else branch, so a new
   * CheckKind will not compile without a line here.
   */
  fun of(k: CheckKind): StringResource = when (k) {
    CheckKind.SERVER_OK -> Res.string.check_server_ok
    CheckKind.SERVER_DOWN -> Res.string.check_server_down
    CheckKind.SERVER_SLOW -> Res.string.check_server_slow
    CheckKind.SERVER_BAD_ANSWER -> Res.string.check_server_bad_answer
    CheckKind.SERVER_REFUSED -> Res.string.check_server_refused
    CheckKind.SESSION_OK -> Res.string.check_session_ok
    CheckKind.SESSION_REFUSED -> Res.string.check_session_refused
    CheckKind.SESSION_DOWN -> Res.string.check_session_down
    CheckKind.SESSION_SLOW -> Res.string.check_session_slow
    CheckKind.SESSION_BAD_ANSWER -> Res.string.check_session_bad_answer
    CheckKind.SESSION_KEYS -> Res.string.check_session_keys
    CheckKind.SESSION_OTHER_PHONE -> Res.string.check_session_other_phone
    // SESSION_, PEEK_ and PHONE_NOT_CHECKED each have their own key rather than sharing
    // check_mark_not_checked from Mark.NOT_CHECKED.
    CheckKind.SESSION_NOT_CHECKED -> Res.string.check_session_not_checked
    CheckKind.PUSH_HELD -> Res.string.check_push_held
    CheckKind.PUSH_MISSING -> Res.string.check_push_missing
    CheckKind.PUSH_OLDER -> Res.string.check_push_older
    CheckKind.PEEK_OK -> Res.string.check_peek_ok
    CheckKind.PEEK_REFUSED -> Res.string.check_peek_refused
    CheckKind.PEEK_FAILED -> Res.string.check_peek_failed
    CheckKind.PEEK_NO_KEY -> Res.string.check_peek_no_key
    CheckKind.PEEK_OLDER -> Res.string.check_peek_older
    CheckKind.PEEK_NOT_CHECKED -> Res.string.check_peek_not_checked
    CheckKind.PHONE_NOT_CHECKED -> Res.string.check_phone_not_checked
    CheckKind.APPROVAL_KEY_OK -> Res.string.check_approval_key_ok
    CheckKind.APPROVAL_KEY_MISSING -> Res.string.check_approval_key_missing
    CheckKind.APPROVAL_KEY_INVALIDATED -> Res.string.check_approval_key_invalidated
    CheckKind.APPROVAL_KEY_AT_APPROVAL -> Res.string.check_approval_key_at_approval
    // check_grade_calls is a different key from grade_calls, which ofGrade returns for the code
    // "calls".
    CheckKind.GRADE_CALLS -> Res.string.check_grade_calls
    CheckKind.GRADE_PASSKEY -> Res.string.check_grade_passkey
    // ofGrade has no code matching GRADE_OLDER; it returns null for any code other than "calls"
    // and "passkey".
    CheckKind.GRADE_OLDER -> Res.string.check_grade_older
    CheckKind.PC_KEY_PROVEN -> Res.string.check_pc_key_proven
    CheckKind.NOT_PROVEN_BY_MAIL -> Res.string.check_not_proven_by_mail
    CheckKind.KEYS_NOT_READ -> Res.string.check_keys_not_read
    CheckKind.NOTIFICATIONS_ALLOWED -> Res.string.check_notifications_allowed
    CheckKind.NOTIFICATIONS_OFF -> Res.string.check_notifications_off
    CheckKind.CHANNEL_OK -> Res.string.check_channel_ok
    CheckKind.CHANNEL_BLOCKED -> Res.string.check_channel_blocked
    CheckKind.CHANNEL_UNKNOWN -> Res.string.check_channel_unknown
    CheckKind.SCREEN_LOCK_SET -> Res.string.check_screen_lock_set
    CheckKind.SCREEN_LOCK_NONE -> Res.string.check_screen_lock_none
    CheckKind.BIOMETRIC_READY -> Res.string.check_biometric_ready
    CheckKind.BIOMETRIC_NONE -> Res.string.check_biometric_none
    CheckKind.BIOMETRIC_NO_SENSOR -> Res.string.check_biometric_no_sensor
    CheckKind.BIOMETRIC_UNAVAILABLE -> Res.string.check_biometric_unavailable
    CheckKind.BIOMETRIC_UNKNOWN -> Res.string.check_biometric_unknown
    CheckKind.PUSH_ADDRESS_OK -> Res.string.check_push_address_ok
    CheckKind.PUSH_ADDRESS_NONE -> Res.string.check_push_address_none
    CheckKind.PUSH_ADDRESS_PLAIN -> Res.string.check_push_address_plain
    CheckKind.BATTERY_RESTRICTED -> Res.string.check_battery_restricted
    CheckKind.BATTERY_UNRESTRICTED -> Res.string.check_battery_unrestricted
    CheckKind.BATTERY_UNKNOWN -> Res.string.check_battery_unknown
    CheckKind.LAST_WAKE -> Res.string.check_last_wake
    CheckKind.LAST_WAKE_NONE -> Res.string.check_last_wake_none
  }
}
