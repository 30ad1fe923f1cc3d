/*
 * Registers one hundred Compose Multiplatform string resources: each top-level `by lazy` extension
 * property on Res.string builds a StringResource that points at a byte range in one shared .cvr
 * file, and _collectCommonMainString1Resources copies all of them into a map supplied by the
 * caller, keyed by resource name. Nothing is read from disk here, because a ResourceItem only
 * records a path, an offset and a size. Each call in the collector reads a property, so the first
 * call to it runs every lazy initializer. The properties share no state except the MD path prefix
 * and their own lazy caches.
 */
package com.galteno.app.android

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Kotlin's opt-in rules make each caller either opt in to InternalResourceApi or carry the same
 * annotation itself. Without that, the compiler reports the call.
 */
@InternalResourceApi
internal fun _collectCommonMainString1Resources(map: MutableMap<String, StringResource>) {
  // The key text must equal the key given as the second StringResource argument further down (here
  // confirm_title). Nothing checks this, so a mismatch would register the object under a name that
  // differs from its own key.
  map.put("confirm_title", Res.string.confirm_title)
  map.put("details_busy", Res.string.details_busy)
  map.put("details_cancelled", Res.string.details_cancelled)
  map.put("details_keys", Res.string.details_keys)
  map.put("details_off", Res.string.details_off)
  // Insertion follows key order, not file order. details_off_here's bytes start at 10203, before
  // details_off's at 10356, yet it is put second because "details_off" sorts first.
  map.put("details_off_here", Res.string.details_off_here)
  map.put("details_older", Res.string.details_older)
  map.put("details_on", Res.string.details_on)
  map.put("details_refused", Res.string.details_refused)
  map.put("details_switch", Res.string.details_switch)
  map.put("details_text", Res.string.details_text)
  map.put("details_unreachable", Res.string.details_unreachable)
  map.put("grade_calls", Res.string.grade_calls)
  map.put("grade_passkey", Res.string.grade_passkey)
  map.put("home_age_minutes", Res.string.home_age_minutes)
  map.put("home_age_now", Res.string.home_age_now)
  map.put("home_empty", Res.string.home_empty)
  map.put("home_loading", Res.string.home_loading)
  map.put("home_notice_cannot_open", Res.string.home_notice_cannot_open)
  map.put("home_notice_server_gone", Res.string.home_notice_server_gone)
  map.put("home_notifications_off", Res.string.home_notifications_off)
  map.put("home_open_settings", Res.string.home_open_settings)
  map.put("home_pairing_ended", Res.string.home_pairing_ended)
  map.put("home_pull", Res.string.home_pull)
  // Code that looks up this map by name sees only keys inserted in this function. A key spelled
  // differently at the call site makes Map.get return null, not throw, so the caller must handle
  // that null.
  map.put("home_server_line", Res.string.home_server_line)
  map.put("home_settings", Res.string.home_settings)
  map.put("home_title", Res.string.home_title)
  map.put("kind_sent", Res.string.kind_sent)
  map.put("kind_signin", Res.string.kind_signin)
  map.put("kind_switch", Res.string.kind_switch)
  map.put("kind_unknown", Res.string.kind_unknown)
  map.put("manual_field", Res.string.manual_field)
  map.put("manual_text", Res.string.manual_text)
  map.put("manual_title", Res.string.manual_title)
  map.put("manual_use", Res.string.manual_use)
  map.put("no_mail_mark", Res.string.no_mail_mark)
  map.put("no_mail_text", Res.string.no_mail_text)
  map.put("no_mail_title", Res.string.no_mail_title)
  map.put("no_mail_without", Res.string.no_mail_without)
  map.put("note_ask_first", Res.string.note_ask_first)
  map.put("note_held", Res.string.note_held)
  map.put("note_no_token", Res.string.note_no_token)
  map.put("note_not_permitted", Res.string.note_not_permitted)
  map.put("note_not_yours", Res.string.note_not_yours)
  map.put("note_organization", Res.string.note_organization)
  map.put("note_runs", Res.string.note_runs)
  map.put("note_untied", Res.string.note_untied)
  map.put("paired_continue", Res.string.paired_continue)
  map.put("paired_details_no", Res.string.paired_details_no)
  map.put("paired_details_question", Res.string.paired_details_question)
  map.put("paired_details_text", Res.string.paired_details_text)
  map.put("paired_details_yes", Res.string.paired_details_yes)
  map.put("paired_notifications_allow", Res.string.paired_notifications_allow)
  map.put("paired_notifications_why", Res.string.paired_notifications_why)
  map.put("paired_person", Res.string.paired_person)
  map.put("paired_phone", Res.string.paired_phone)
  map.put("paired_title", Res.string.paired_title)
  map.put("pairing_bad_answer", Res.string.pairing_bad_answer)
  map.put("pairing_bad_name", Res.string.pairing_bad_name)
  map.put("pairing_cancelled", Res.string.pairing_cancelled)
  map.put("pairing_expired", Res.string.pairing_expired)
  map.put("pairing_going_on", Res.string.pairing_going_on)
  map.put("pairing_held", Res.string.pairing_held)
  // As with details_off above, pairing_held_no_time is inserted after pairing_held even though its
  // range (from 15747) lies before pairing_held's (from 15884) in the file.
  map.put("pairing_held_no_time", Res.string.pairing_held_no_time)
  map.put("pairing_keys", Res.string.pairing_keys)
  map.put("pairing_list_unreadable", Res.string.pairing_list_unreadable)
  map.put("pairing_no_biometric", Res.string.pairing_no_biometric)
  map.put("pairing_not_a_code", Res.string.pairing_not_a_code)
  map.put("pairing_not_kept", Res.string.pairing_not_kept)
  map.put("pairing_not_proven", Res.string.pairing_not_proven)
  map.put("pairing_refused", Res.string.pairing_refused)
  map.put("pairing_superseded", Res.string.pairing_superseded)
  map.put("pairing_too_many", Res.string.pairing_too_many)
  map.put("pairing_unreachable", Res.string.pairing_unreachable)
  map.put("pairing_unreached_in_time", Res.string.pairing_unreached_in_time)
  map.put("pairing_word_refused", Res.string.pairing_word_refused)
  map.put("pairing_wrong_device", Res.string.pairing_wrong_device)
  map.put("quick_note_cancelled", Res.string.quick_note_cancelled)
  map.put("quick_note_decline_failed", Res.string.quick_note_decline_failed)
  map.put("quick_note_not_done", Res.string.quick_note_not_done)
  map.put("quick_note_not_in_front", Res.string.quick_note_not_in_front)
  map.put("quick_note_not_quick", Res.string.quick_note_not_quick)
  map.put("quick_note_other_words", Res.string.quick_note_other_words)
  map.put("quick_note_setting_off", Res.string.quick_note_setting_off)
  map.put("refusal_challenge_mismatch", Res.string.refusal_challenge_mismatch)
  map.put("refusal_no_lines", Res.string.refusal_no_lines)
  map.put("refusal_not_a_statement", Res.string.refusal_not_a_statement)
  map.put("refusal_other_answer", Res.string.refusal_other_answer)
  map.put("refusal_other_kind", Res.string.refusal_other_kind)
  map.put("refusal_other_request", Res.string.refusal_other_request)
  map.put("refusal_other_tenant", Res.string.refusal_other_tenant)
  map.put("refusal_too_long", Res.string.refusal_too_long)
  map.put("rename_field", Res.string.rename_field)
  map.put("rename_refused", Res.string.rename_refused)
  map.put("rename_title", Res.string.rename_title)
  map.put("request_answer", Res.string.request_answer)
  map.put("request_approve", Res.string.request_approve)
  // request_approved sorts after request_approve and is put after it, but its bytes (20260 to
  // 20343) come before request_approve's (from 20345).
  map.put("request_approved", Res.string.request_approved)
  map.put("request_back_to_list", Res.string.request_back_to_list)
  // Last registration. Adding a resource takes both a put here and a property below. A property
  // with no put still works when referenced directly, but it can never be found through this map.
  map.put("request_decline", Res.string.request_decline)
}

/**
 * An extension on Res.string, so call sites read Res.string.confirm_title. With Kotlin's lazy in
 * its default synchronized mode, the StringResource is built once, on first read, and threads that
 * race on that first read all get the same instance.
 */
internal val Res.string.confirm_title: StringResource by lazy {
      // The arguments are the id (the key with a string: prefix), the key, and the set of
      // candidate ResourceItems. There is one item, and its qualifier set is empty, so the same
      // bytes serve every locale and configuration. Offset 9861 with size 41 selects bytes 9861
      // through 9901 of the .cvr file.
      StringResource("string:confirm_title", "confirm_title", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9861, 41),
      ))
    }

/**
 * details_busy starts at 9903. confirm_title ends at 9861 + 41 = 9902 exclusive, so one byte lies
 * between them. Most neighbouring ranges in this file are spaced this way, but see request_decline
 * at the end.
 */
internal val Res.string.details_busy: StringResource by lazy {
      StringResource("string:details_busy", "details_busy", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9903, 76),
      ))
    }

/**
 * The library reads exactly size bytes from the offset, so both numbers must match the stored
 * entry. Here 9980 + 109 covers 9980 through 10088. A size one too small would cut the last byte,
 * and one too large would take in the byte after the entry.
 */
internal val Res.string.details_cancelled: StringResource by lazy {
      StringResource("string:details_cancelled", "details_cancelled", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9980, 109),
      ))
    }

/**
 * details_keys covers 10090 through 10201, and the next range in the file, at 10203, belongs to
 * details_off_here rather than details_off. The declarations here run in key order, while the file
 * does not.
 */
internal val Res.string.details_keys: StringResource by lazy {
      StringResource("string:details_keys", "details_keys", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10090, 112),
      ))
    }

/**
 * 10356 follows details_off_here's range (10203 + 152 = 10355 exclusive, plus the usual one-byte
 * gap). This entry's own end, 10356 + 107 = 10463, leads to details_older at 10464.
 */
internal val Res.string.details_off: StringResource by lazy {
      StringResource("string:details_off", "details_off", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10356, 107),
      ))
    }

/**
 * Declared after details_off, yet its range, 10203 through 10354, comes first in the file.
 * Reordering the declarations changes nothing at runtime, because each property finds its bytes by
 * offset alone.
 */
internal val Res.string.details_off_here: StringResource by lazy {
      StringResource("string:details_off_here", "details_off_here", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10203, 152),
      ))
    }

internal val Res.string.details_older: StringResource by lazy {
      StringResource("string:details_older", "details_older", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10464, 81),
      ))
    }

internal val Res.string.details_on: StringResource by lazy {
      StringResource("string:details_on", "details_on", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10546, 86),
      ))
    }

internal val Res.string.details_refused: StringResource by lazy {
      StringResource("string:details_refused", "details_refused", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10633, 83),
      ))
    }

internal val Res.string.details_switch: StringResource by lazy {
      StringResource("string:details_switch", "details_switch", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10717, 58),
      ))
    }

/**
 * At 484 bytes, bytes 10776 through 11259, this is the longest range in the file. Lengths vary
 * freely because each entry records its own size, so a longer text means a new size here, not a
 * different layout.
 */
internal val Res.string.details_text: StringResource by lazy {
      StringResource("string:details_text", "details_text", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10776, 484),
      ))
    }

/**
 * 11261 equals 10776 + 484 + 1. This is the one-byte spacing again, after the longest entry.
 */
internal val Res.string.details_unreachable: StringResource by lazy {
      StringResource("string:details_unreachable", "details_unreachable", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11261, 103),
      ))
    }

internal val Res.string.grade_calls: StringResource by lazy {
      StringResource("string:grade_calls", "grade_calls", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11365, 39),
      ))
    }

internal val Res.string.grade_passkey: StringResource by lazy {
      StringResource("string:grade_passkey", "grade_passkey", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11405, 65),
      ))
    }

internal val Res.string.home_age_minutes: StringResource by lazy {
      StringResource("string:home_age_minutes", "home_age_minutes", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11471, 52),
      ))
    }

/**
 * Same 52-byte size as home_age_minutes, but a different range (11524 against 11471; 11471 + 52 +
 * 1 = 11524). Equal sizes never mean shared bytes, since every entry here has its own offset.
 */
internal val Res.string.home_age_now: StringResource by lazy {
      StringResource("string:home_age_now", "home_age_now", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11524, 52),
      ))
    }

internal val Res.string.home_empty: StringResource by lazy {
      StringResource("string:home_empty", "home_empty", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11577, 62),
      ))
    }

internal val Res.string.home_loading: StringResource by lazy {
      StringResource("string:home_loading", "home_loading", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11640, 60),
      ))
    }

internal val Res.string.home_notice_cannot_open: StringResource by lazy {
      StringResource("string:home_notice_cannot_open", "home_notice_cannot_open", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11701, 119),
      ))
    }

internal val Res.string.home_notice_server_gone: StringResource by lazy {
      StringResource("string:home_notice_server_gone", "home_notice_server_gone", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11821, 95),
      ))
    }

/**
 * Spans 11917 through 12158 (242 bytes). The next entry, home_open_settings, begins at 12160.
 */
internal val Res.string.home_notifications_off: StringResource by lazy {
      StringResource("string:home_notifications_off", "home_notifications_off", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11917, 242),
      ))
    }

internal val Res.string.home_open_settings: StringResource by lazy {
      StringResource("string:home_open_settings", "home_open_settings", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12160, 46),
      ))
    }

internal val Res.string.home_pairing_ended: StringResource by lazy {
      StringResource("string:home_pairing_ended", "home_pairing_ended", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12207, 42),
      ))
    }

internal val Res.string.home_pull: StringResource by lazy {
      StringResource("string:home_pull", "home_pull", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12250, 49),
      ))
    }

/**
 * 12300 follows home_pull's end at 12250 + 49 = 12299 exclusive, plus one.
 */
internal val Res.string.home_server_line: StringResource by lazy {
      StringResource("string:home_server_line", "home_server_line", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12300, 40),
      ))
    }

internal val Res.string.home_settings: StringResource by lazy {
      StringResource("string:home_settings", "home_settings", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12341, 33),
      ))
    }

internal val Res.string.home_title: StringResource by lazy {
      StringResource("string:home_title", "home_title", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12375, 54),
      ))
    }

/**
 * The first argument always repeats the key after "string:". That id, not the Kotlin property
 * name, is the value held inside the StringResource, so renaming the property alone leaves the
 * object's id and key unchanged.
 */
internal val Res.string.kind_sent: StringResource by lazy {
      StringResource("string:kind_sent", "kind_sent", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12430, 33),
      ))
    }

internal val Res.string.kind_signin: StringResource by lazy {
      StringResource("string:kind_signin", "kind_signin", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12464, 31),
      ))
    }

internal val Res.string.kind_switch: StringResource by lazy {
      StringResource("string:kind_switch", "kind_switch", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12496, 59),
      ))
    }

internal val Res.string.kind_unknown: StringResource by lazy {
      StringResource("string:kind_unknown", "kind_unknown", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12556, 108),
      ))
    }

/**
 * Every property takes its path from the MD prefix, so all of them read the same file. There is no
 * per-entry path, and changing MD moves every entry at once.
 */
internal val Res.string.manual_field: StringResource by lazy {
      StringResource("string:manual_field", "manual_field", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12665, 40),
      ))
    }

internal val Res.string.manual_text: StringResource by lazy {
      StringResource("string:manual_text", "manual_text", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12706, 143),
      ))
    }

internal val Res.string.manual_title: StringResource by lazy {
      StringResource("string:manual_title", "manual_title", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12850, 48),
      ))
    }

internal val Res.string.manual_use: StringResource by lazy {
      StringResource("string:manual_use", "manual_use", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12899, 38),
      ))
    }

internal val Res.string.no_mail_mark: StringResource by lazy {
      StringResource("string:no_mail_mark", "no_mail_mark", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12938, 128),
      ))
    }

internal val Res.string.no_mail_text: StringResource by lazy {
      StringResource("string:no_mail_text", "no_mail_text", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13067, 80),
      ))
    }

internal val Res.string.no_mail_title: StringResource by lazy {
      StringResource("string:no_mail_title", "no_mail_title", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13148, 41),
      ))
    }

internal val Res.string.no_mail_without: StringResource by lazy {
      StringResource("string:no_mail_without", "no_mail_without", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13190, 59),
      ))
    }

internal val Res.string.note_ask_first: StringResource by lazy {
      StringResource("string:note_ask_first", "note_ask_first", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13250, 130),
      ))
    }

internal val Res.string.note_held: StringResource by lazy {
      StringResource("string:note_held", "note_held", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13381, 137),
      ))
    }

internal val Res.string.note_no_token: StringResource by lazy {
      StringResource("string:note_no_token", "note_no_token", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13519, 97),
      ))
    }

internal val Res.string.note_not_permitted: StringResource by lazy {
      StringResource("string:note_not_permitted", "note_not_permitted", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13617, 110),
      ))
    }

internal val Res.string.note_not_yours: StringResource by lazy {
      StringResource("string:note_not_yours", "note_not_yours", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13728, 106),
      ))
    }

internal val Res.string.note_organization: StringResource by lazy {
      StringResource("string:note_organization", "note_organization", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13835, 169),
      ))
    }

internal val Res.string.note_runs: StringResource by lazy {
      StringResource("string:note_runs", "note_runs", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14005, 129),
      ))
    }

internal val Res.string.note_untied: StringResource by lazy {
      StringResource("string:note_untied", "note_untied", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14135, 167),
      ))
    }

internal val Res.string.paired_continue: StringResource by lazy {
      StringResource("string:paired_continue", "paired_continue", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14303, 35),
      ))
    }

internal val Res.string.paired_details_no: StringResource by lazy {
      StringResource("string:paired_details_no", "paired_details_no", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14339, 37),
      ))
    }

internal val Res.string.paired_details_question: StringResource by lazy {
      StringResource("string:paired_details_question", "paired_details_question", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14377, 91),
      ))
    }

/**
 * 291 bytes, 14469 through 14759, followed by paired_details_yes at 14761 (14469 + 291 + 1).
 */
internal val Res.string.paired_details_text: StringResource by lazy {
      StringResource("string:paired_details_text", "paired_details_text", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14469, 291),
      ))
    }

internal val Res.string.paired_details_yes: StringResource by lazy {
      StringResource("string:paired_details_yes", "paired_details_yes", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14761, 30),
      ))
    }

internal val Res.string.paired_notifications_allow: StringResource by lazy {
      StringResource("string:paired_notifications_allow", "paired_notifications_allow", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14792, 62),
      ))
    }

internal val Res.string.paired_notifications_why: StringResource by lazy {
      StringResource("string:paired_notifications_why", "paired_notifications_why", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14855, 232),
      ))
    }

internal val Res.string.paired_person: StringResource by lazy {
      StringResource("string:paired_person", "paired_person", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15088, 81),
      ))
    }

internal val Res.string.paired_phone: StringResource by lazy {
      StringResource("string:paired_phone", "paired_phone", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15170, 44),
      ))
    }

/**
 * At 28 bytes, bytes 15215 through 15242, this is the shortest range in the file.
 * pairing_bad_answer follows at 15244.
 */
internal val Res.string.paired_title: StringResource by lazy {
      StringResource("string:paired_title", "paired_title", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15215, 28),
      ))
    }

internal val Res.string.pairing_bad_answer: StringResource by lazy {
      StringResource("string:pairing_bad_answer", "pairing_bad_answer", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15244, 130),
      ))
    }

internal val Res.string.pairing_bad_name: StringResource by lazy {
      StringResource("string:pairing_bad_name", "pairing_bad_name", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15375, 84),
      ))
    }

internal val Res.string.pairing_cancelled: StringResource by lazy {
      StringResource("string:pairing_cancelled", "pairing_cancelled", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15460, 77),
      ))
    }

internal val Res.string.pairing_expired: StringResource by lazy {
      StringResource("string:pairing_expired", "pairing_expired", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15538, 111),
      ))
    }

internal val Res.string.pairing_going_on: StringResource by lazy {
      StringResource("string:pairing_going_on", "pairing_going_on", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15650, 96),
      ))
    }

/**
 * Starts at 15884, right after pairing_held_no_time's range ends (15747 + 136 = 15883 exclusive).
 * Both entries are 136 bytes long. This one ends at 16019, and pairing_keys follows at 16021.
 */
internal val Res.string.pairing_held: StringResource by lazy {
      StringResource("string:pairing_held", "pairing_held", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15884, 136),
      ))
    }

/**
 * Starts at 15747, which is pairing_going_on's 15650 + 96 + 1. So in the file, this entry sits
 * before pairing_held, though it is declared after it.
 */
internal val Res.string.pairing_held_no_time: StringResource by lazy {
      StringResource("string:pairing_held_no_time", "pairing_held_no_time", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15747, 136),
      ))
    }

internal val Res.string.pairing_keys: StringResource by lazy {
      StringResource("string:pairing_keys", "pairing_keys", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16021, 76),
      ))
    }

/**
 * 311 bytes, from 16098 through 16408. pairing_no_biometric starts at 16410.
 */
internal val Res.string.pairing_list_unreadable: StringResource by lazy {
      StringResource("string:pairing_list_unreadable", "pairing_list_unreadable", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16098, 311),
      ))
    }

internal val Res.string.pairing_no_biometric: StringResource by lazy {
      StringResource("string:pairing_no_biometric", "pairing_no_biometric", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16410, 240),
      ))
    }

internal val Res.string.pairing_not_a_code: StringResource by lazy {
      StringResource("string:pairing_not_a_code", "pairing_not_a_code", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16651, 146),
      ))
    }

internal val Res.string.pairing_not_kept: StringResource by lazy {
      StringResource("string:pairing_not_kept", "pairing_not_kept", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16798, 100),
      ))
    }

internal val Res.string.pairing_not_proven: StringResource by lazy {
      StringResource("string:pairing_not_proven", "pairing_not_proven", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16899, 130),
      ))
    }

internal val Res.string.pairing_refused: StringResource by lazy {
      StringResource("string:pairing_refused", "pairing_refused", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17030, 107),
      ))
    }

internal val Res.string.pairing_superseded: StringResource by lazy {
      StringResource("string:pairing_superseded", "pairing_superseded", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17138, 106),
      ))
    }

internal val Res.string.pairing_too_many: StringResource by lazy {
      StringResource("string:pairing_too_many", "pairing_too_many", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17245, 108),
      ))
    }

internal val Res.string.pairing_unreachable: StringResource by lazy {
      StringResource("string:pairing_unreachable", "pairing_unreachable", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17354, 123),
      ))
    }

/**
 * 233 bytes at 17478, which is pairing_unreachable's 17354 + 123 + 1. This entry ends at 17710.
 */
internal val Res.string.pairing_unreached_in_time: StringResource by lazy {
      StringResource("string:pairing_unreached_in_time", "pairing_unreached_in_time", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17478, 233),
      ))
    }

internal val Res.string.pairing_word_refused: StringResource by lazy {
      StringResource("string:pairing_word_refused", "pairing_word_refused", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17712, 104),
      ))
    }

internal val Res.string.pairing_wrong_device: StringResource by lazy {
      StringResource("string:pairing_wrong_device", "pairing_wrong_device", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17817, 160),
      ))
    }

internal val Res.string.quick_note_cancelled: StringResource by lazy {
      StringResource("string:quick_note_cancelled", "quick_note_cancelled", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17978, 108),
      ))
    }

/**
 * 18087 follows quick_note_cancelled's 17978 + 108 + 1. The spacing holds through the quick_note_
 * group.
 */
internal val Res.string.quick_note_decline_failed: StringResource by lazy {
      StringResource("string:quick_note_decline_failed", "quick_note_decline_failed", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18087, 125),
      ))
    }

internal val Res.string.quick_note_not_done: StringResource by lazy {
      StringResource("string:quick_note_not_done", "quick_note_not_done", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18213, 115),
      ))
    }

internal val Res.string.quick_note_not_in_front: StringResource by lazy {
      StringResource("string:quick_note_not_in_front", "quick_note_not_in_front", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18329, 223),
      ))
    }

internal val Res.string.quick_note_not_quick: StringResource by lazy {
      StringResource("string:quick_note_not_quick", "quick_note_not_quick", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18553, 196),
      ))
    }

internal val Res.string.quick_note_other_words: StringResource by lazy {
      StringResource("string:quick_note_other_words", "quick_note_other_words", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18750, 162),
      ))
    }

internal val Res.string.quick_note_setting_off: StringResource by lazy {
      StringResource("string:quick_note_setting_off", "quick_note_setting_off", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18913, 130),
      ))
    }

/**
 * refusal_challenge_mismatch starts at 19044, which is quick_note_setting_off's 18913 + 130 + 1.
 * The declarations run in key order, and here that order matches the file.
 */
internal val Res.string.refusal_challenge_mismatch: StringResource by lazy {
      StringResource("string:refusal_challenge_mismatch", "refusal_challenge_mismatch", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19044, 130),
      ))
    }

internal val Res.string.refusal_no_lines: StringResource by lazy {
      StringResource("string:refusal_no_lines", "refusal_no_lines", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19175, 76),
      ))
    }

internal val Res.string.refusal_not_a_statement: StringResource by lazy {
      StringResource("string:refusal_not_a_statement", "refusal_not_a_statement", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19252, 123),
      ))
    }

internal val Res.string.refusal_other_answer: StringResource by lazy {
      StringResource("string:refusal_other_answer", "refusal_other_answer", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19376, 184),
      ))
    }

internal val Res.string.refusal_other_kind: StringResource by lazy {
      StringResource("string:refusal_other_kind", "refusal_other_kind", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19561, 122),
      ))
    }

internal val Res.string.refusal_other_request: StringResource by lazy {
      StringResource("string:refusal_other_request", "refusal_other_request", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19684, 113),
      ))
    }

internal val Res.string.refusal_other_tenant: StringResource by lazy {
      StringResource("string:refusal_other_tenant", "refusal_other_tenant", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19798, 128),
      ))
    }

internal val Res.string.refusal_too_long: StringResource by lazy {
      StringResource("string:refusal_too_long", "refusal_too_long", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19927, 72),
      ))
    }

/**
 * 72 bytes, like refusal_too_long just above, at 20000 (19927 + 72 + 1). It is another case of
 * equal sizes with separate ranges.
 */
internal val Res.string.rename_field: StringResource by lazy {
      StringResource("string:rename_field", "rename_field", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20000, 72),
      ))
    }

internal val Res.string.rename_refused: StringResource by lazy {
      StringResource("string:rename_refused", "rename_refused", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20073, 102),
      ))
    }

internal val Res.string.rename_title: StringResource by lazy {
      StringResource("string:rename_title", "rename_title", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20176, 44),
      ))
    }

/**
 * 20221 through 20258. The next range in the file, at 20260, is request_approved, not
 * request_approve.
 */
internal val Res.string.request_answer: StringResource by lazy {
      StringResource("string:request_answer", "request_answer", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20221, 38),
      ))
    }

/**
 * Starts at 20345, the end of request_approved's range (20260 + 84 = 20344 exclusive) plus one. So
 * in the file, this entry comes after request_approved.
 */
internal val Res.string.request_approve: StringResource by lazy {
      StringResource("string:request_approve", "request_approve", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20345, 35),
      ))
    }

/**
 * Spans 20260 through 20343, between request_answer and request_approve in the file, though it is
 * declared after request_approve.
 */
internal val Res.string.request_approved: StringResource by lazy {
      StringResource("string:request_approved", "request_approved", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20260, 84),
      ))
    }

/**
 * 20381 is request_approve's 20345 + 35 + 1. This range ends at 20432.
 */
internal val Res.string.request_back_to_list: StringResource by lazy {
      StringResource("string:request_back_to_list", "request_back_to_list", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20381, 52),
      ))
    }

/**
 * 20634 does not follow from request_back_to_list's end (20381 + 52 = 20433 exclusive), so the
 * one-byte spacing is not a rule. Take each offset exactly as stored, and never compute it from
 * its neighbour.
 */
internal val Res.string.request_decline: StringResource by lazy {
      StringResource("string:request_decline", "request_decline", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20634, 35),
      ))
    }

/**
 * Every ResourceItem path above starts with this prefix. The full path becomes
 * "composeResources/com.galteno.app.android/values/strings.commonMain.cvr". Because it is a const
 * val, it is a compile-time constant and is already set when the lazy initializers above read it,
 * even though it is declared after them. The trailing slash is required, because the paths append
 * "values/..." directly with no separator of their own.
 */
private const val MD: String = "composeResources/com.galteno.app.android/"
