/*
 * Builds one StringResource for each of 100 string keys and exposes each through a same-named
 * extension property on Res.string. The collector at the end copies all of them into a caller's
 * map, keyed by name. Each resource names a single ResourceItem with no qualifiers. That item
 * gives an offset and a size inside the same values/strings.commonMain.cvr file under the MD
 * prefix. A private top-level lazy value owns each instance and the public getter only forwards to
 * it, so nothing is built until a getter or the collector first reads it. No file is read here;
 * the byte ranges are handed to the Compose resources library.
 */
package com.galteno.app.android

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Path prefix placed in front of values/strings.commonMain.cvr in every ResourceItem below, so
 * editing it redirects all 100 lookups at once. Being a private const, it is inlined at compile
 * time and cannot be seen outside this file.
 */
private const val MD = "composeResources/com.galteno.app.android/"

/**
 * The StringResource and ResourceItem constructors carry the InternalResourceApi opt-in
 * requirement, so each private initializer repeats this annotation. The public extension getters
 * below only return the finished object and do not opt in.
 */
@OptIn(InternalResourceApi::class)
private val answer_1h: StringResource by lazy {
      // Built on first read through by lazy, whose default synchronized mode yields one shared
      // instance even if two threads read at once. The first argument is the id, which is the key
      // with a string: prefix, and the second is the bare key. The single item reads 41 bytes from
      // offset 10, bytes 10 through 50. Bytes 0 through 9 belong to none of the 100 items.
      StringResource("string:answer_1h", "answer_1h", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 41)
      ))
    }

/**
 * Lets callers write Res.string.answer_1h. The getter names the private value by its full package
 * path because an unqualified answer_1h inside this extension could resolve back to the extension
 * itself through the implicit Res.string receiver and recurse.
 */
public val Res.string.answer_1h: StringResource
  get() = com.galteno.app.android.answer_1h

@OptIn(InternalResourceApi::class)
private val answer_24h: StringResource by lazy {
      // Offset 52 plus size 42 covers bytes 52 through 93. answer_1h ended at 50, leaving byte 51
      // unread. Sorted by offset, all 100 ranges in this file keep exactly this one-byte spacing
      // and never overlap.
      StringResource("string:answer_24h", "answer_24h", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 52, 42)
      ))
    }

/**
 * Every call goes through the lazy delegate, so repeated reads of this property return the same
 * object instead of constructing a new StringResource.
 */
public val Res.string.answer_24h: StringResource
  get() = com.galteno.app.android.answer_24h

@OptIn(InternalResourceApi::class)
private val answer_always: StringResource by lazy {
      // Bytes 95 through 131 (95 + 37 − 1). Sizes and offsets are tied together: lengthening this
      // range without shifting every later offset would run into answer_once, which starts at 133.
      StringResource("string:answer_always", "answer_always", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95, 37)
      ))
    }

public val Res.string.answer_always: StringResource
  get() = com.galteno.app.android.answer_always

@OptIn(InternalResourceApi::class)
private val answer_once: StringResource by lazy {
      // Bytes 133 through 159. At 27 bytes this is the shortest of the four answer_ entries, which
      // together span bytes 10 through 159.
      StringResource("string:answer_once", "answer_once", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133, 27)
      ))
    }

public val Res.string.answer_once: StringResource
  get() = com.galteno.app.android.answer_once

@OptIn(InternalResourceApi::class)
private val appearance_dark: StringResource by lazy {
      // Bytes 161 through 191. Here, as in every block, the qualifier set is empty and only one
      // item is listed, so the library has a single candidate whatever the locale, theme or
      // density.
      StringResource("string:appearance_dark", "appearance_dark", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 161, 31)
      ))
    }

public val Res.string.appearance_dark: StringResource
  get() = com.galteno.app.android.appearance_dark

@OptIn(InternalResourceApi::class)
private val appearance_light: StringResource by lazy {
      // Bytes 193 through 224. The next offset in file order is 226, and it belongs to
      // appearance_system_text, not to appearance_system declared just below.
      StringResource("string:appearance_light", "appearance_light", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 193, 32)
      ))
    }

public val Res.string.appearance_light: StringResource
  get() = com.galteno.app.android.appearance_light

@OptIn(InternalResourceApi::class)
private val appearance_system: StringResource by lazy {
      // Offset 313 lies after appearance_system_text (bytes 226 through 311). These blocks follow
      // key order by character code, not file order, and only the offset passed here decides what
      // this resource reads: bytes 313 through 345.
      StringResource("string:appearance_system", "appearance_system", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 313, 33)
      ))
    }

public val Res.string.appearance_system: StringResource
  get() = com.galteno.app.android.appearance_system

@OptIn(InternalResourceApi::class)
private val appearance_system_text: StringResource by lazy {
      // Declared after appearance_system but read from earlier in the file: 86 bytes starting at
      // 226 end at 311, one byte before appearance_system starts at 313.
      StringResource("string:appearance_system_text", "appearance_system_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 226, 86)
      ))
    }

public val Res.string.appearance_system_text: StringResource
  get() = com.galteno.app.android.appearance_system_text

@OptIn(InternalResourceApi::class)
private val appearance_text: StringResource by lazy {
      // Bytes 347 through 425, resuming file order after appearance_system ended at 345. This
      // closes the appearance_ group, which spans bytes 161 through 425.
      StringResource("string:appearance_text", "appearance_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 347, 79)
      ))
    }

public val Res.string.appearance_text: StringResource
  get() = com.galteno.app.android.appearance_text

@OptIn(InternalResourceApi::class)
private val approval_bad_answer: StringResource by lazy {
      // Bytes 427 through 521. The approval_ group that begins here runs through
      // approval_wrong_device and, in file order, covers bytes 427 through 2502.
      StringResource("string:approval_bad_answer", "approval_bad_answer", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 427, 95)
      ))
    }

public val Res.string.approval_bad_answer: StringResource
  get() = com.galteno.app.android.approval_bad_answer

@OptIn(InternalResourceApi::class)
private val approval_choose_again: StringResource by lazy {
      // Bytes 523 through 627, 105 bytes long, starting one byte after approval_bad_answer ends at
      // 521.
      StringResource("string:approval_choose_again", "approval_choose_again", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 523, 105)
      ))
    }

public val Res.string.approval_choose_again: StringResource
  get() = com.galteno.app.android.approval_choose_again

@OptIn(InternalResourceApi::class)
private val approval_expired: StringResource by lazy {
      // Bytes 629 through 748 (629 + 120 − 1).
      StringResource("string:approval_expired", "approval_expired", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 629, 120)
      ))
    }

public val Res.string.approval_expired: StringResource
  get() = com.galteno.app.android.approval_expired

@OptIn(InternalResourceApi::class)
private val approval_key_invalidated: StringResource by lazy {
      // Bytes 750 through 973. At 224 bytes this is the largest range in the file; the smallest is
      // back, at 20 bytes.
      StringResource("string:approval_key_invalidated", "approval_key_invalidated", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 750, 224)
      ))
    }

public val Res.string.approval_key_invalidated: StringResource
  get() = com.galteno.app.android.approval_key_invalidated

@OptIn(InternalResourceApi::class)
private val approval_keys: StringResource by lazy {
      // Offset 1186 comes after approval_keys_not_read, which covers 975 through 1184. As with
      // appearance_system, the key that is a prefix of another is stored after the longer one.
      // This range is bytes 1186 through 1254.
      StringResource("string:approval_keys", "approval_keys", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1186, 69)
      ))
    }

public val Res.string.approval_keys: StringResource
  get() = com.galteno.app.android.approval_keys

@OptIn(InternalResourceApi::class)
private val approval_keys_not_read: StringResource by lazy {
      // Bytes 975 through 1184, directly after approval_key_invalidated ends at 973, even though
      // approval_keys sits between the two in the code.
      StringResource("string:approval_keys_not_read", "approval_keys_not_read", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 975, 210)
      ))
    }

public val Res.string.approval_keys_not_read: StringResource
  get() = com.galteno.app.android.approval_keys_not_read

@OptIn(InternalResourceApi::class)
private val approval_no_biometric: StringResource by lazy {
      // Bytes 1256 through 1460, picking up after approval_keys ends at 1254, so file order
      // rejoins code order from here.
      StringResource("string:approval_no_biometric", "approval_no_biometric", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1256, 205)
      ))
    }

public val Res.string.approval_no_biometric: StringResource
  get() = com.galteno.app.android.approval_no_biometric

@OptIn(InternalResourceApi::class)
private val approval_not_confirmed: StringResource by lazy {
      // Bytes 1462 through 1607 (1462 + 146 − 1).
      StringResource("string:approval_not_confirmed", "approval_not_confirmed", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1462, 146)
      ))
    }

public val Res.string.approval_not_confirmed: StringResource
  get() = com.galteno.app.android.approval_not_confirmed

@OptIn(InternalResourceApi::class)
private val approval_not_quick: StringResource by lazy {
      StringResource("string:approval_not_quick", "approval_not_quick", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1609, 134)
      ))
    }

public val Res.string.approval_not_quick: StringResource
  get() = com.galteno.app.android.approval_not_quick

@OptIn(InternalResourceApi::class)
private val approval_not_waiting: StringResource by lazy {
      StringResource("string:approval_not_waiting", "approval_not_waiting", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1744, 136)
      ))
    }

public val Res.string.approval_not_waiting: StringResource
  get() = com.galteno.app.android.approval_not_waiting

@OptIn(InternalResourceApi::class)
private val approval_refused: StringResource by lazy {
      // Bytes 1881 through 2008, 128 bytes long.
      StringResource("string:approval_refused", "approval_refused", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1881, 128)
      ))
    }

public val Res.string.approval_refused: StringResource
  get() = com.galteno.app.android.approval_refused

@OptIn(InternalResourceApi::class)
private val approval_session: StringResource by lazy {
      // Bytes 2010 through 2181, one of the longer approval_ ranges at 172 bytes.
      StringResource("string:approval_session", "approval_session", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2010, 172)
      ))
    }

public val Res.string.approval_session: StringResource
  get() = com.galteno.app.android.approval_session

@OptIn(InternalResourceApi::class)
private val approval_too_late: StringResource by lazy {
      StringResource("string:approval_too_late", "approval_too_late", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2183, 157)
      ))
    }

public val Res.string.approval_too_late: StringResource
  get() = com.galteno.app.android.approval_too_late

@OptIn(InternalResourceApi::class)
private val approval_unreachable: StringResource by lazy {
      StringResource("string:approval_unreachable", "approval_unreachable", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2341, 72)
      ))
    }

public val Res.string.approval_unreachable: StringResource
  get() = com.galteno.app.android.approval_unreachable

@OptIn(InternalResourceApi::class)
private val approval_wrong_device: StringResource by lazy {
      // Bytes 2414 through 2502, the last approval_ range in file order and the highest byte of
      // that group.
      StringResource("string:approval_wrong_device", "approval_wrong_device", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2414, 89)
      ))
    }

public val Res.string.approval_wrong_device: StringResource
  get() = com.galteno.app.android.approval_wrong_device

@OptIn(InternalResourceApi::class)
private val back: StringResource by lazy {
      // Bytes 2504 through 2523. At 20 bytes this is the shortest range listed.
      StringResource("string:back", "back", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2504, 20)
      ))
    }

public val Res.string.back: StringResource
  get() = com.galteno.app.android.back

@OptIn(InternalResourceApi::class)
private val cancel: StringResource by lazy {
      // Bytes 2525 through 2546, 22 bytes long, between back and check_again.
      StringResource("string:cancel", "cancel", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2525, 22)
      ))
    }

public val Res.string.cancel: StringResource
  get() = com.galteno.app.android.cancel

@OptIn(InternalResourceApi::class)
private val check_again: StringResource by lazy {
      // Bytes 2548 through 2582. Every check_ key, from here through check_title, falls within
      // bytes 2548 through 9330.
      StringResource("string:check_again", "check_again", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2548, 35)
      ))
    }

public val Res.string.check_again: StringResource
  get() = com.galteno.app.android.check_again

@OptIn(InternalResourceApi::class)
private val check_approval_key_at_approval: StringResource by lazy {
      // Bytes 2584 through 2749. The four check_approval_key_ entries are contiguous apart from
      // the single spacing bytes and span 2584 through 3169.
      StringResource("string:check_approval_key_at_approval", "check_approval_key_at_approval", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2584, 166)
      ))
    }

public val Res.string.check_approval_key_at_approval: StringResource
  get() = com.galteno.app.android.check_approval_key_at_approval

@OptIn(InternalResourceApi::class)
private val check_approval_key_invalidated: StringResource by lazy {
      StringResource("string:check_approval_key_invalidated", "check_approval_key_invalidated", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2751, 202)
      ))
    }

public val Res.string.check_approval_key_invalidated: StringResource
  get() = com.galteno.app.android.check_approval_key_invalidated

@OptIn(InternalResourceApi::class)
private val check_approval_key_missing: StringResource by lazy {
      StringResource("string:check_approval_key_missing", "check_approval_key_missing", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2954, 134)
      ))
    }

public val Res.string.check_approval_key_missing: StringResource
  get() = com.galteno.app.android.check_approval_key_missing

@OptIn(InternalResourceApi::class)
private val check_approval_key_ok: StringResource by lazy {
      StringResource("string:check_approval_key_ok", "check_approval_key_ok", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3089, 81)
      ))
    }

public val Res.string.check_approval_key_ok: StringResource
  get() = com.galteno.app.android.check_approval_key_ok

@OptIn(InternalResourceApi::class)
private val check_battery_restricted: StringResource by lazy {
      // Bytes 3171 through 3322, the first of three check_battery_ ranges that together end at
      // 3551.
      StringResource("string:check_battery_restricted", "check_battery_restricted", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3171, 152)
      ))
    }

public val Res.string.check_battery_restricted: StringResource
  get() = com.galteno.app.android.check_battery_restricted

@OptIn(InternalResourceApi::class)
private val check_battery_unknown: StringResource by lazy {
      StringResource("string:check_battery_unknown", "check_battery_unknown", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3324, 121)
      ))
    }

public val Res.string.check_battery_unknown: StringResource
  get() = com.galteno.app.android.check_battery_unknown

@OptIn(InternalResourceApi::class)
private val check_battery_unrestricted: StringResource by lazy {
      // Bytes 3446 through 3551. Unknown sorts before unrestricted, so this entry comes last both
      // in the code and in the file.
      StringResource("string:check_battery_unrestricted", "check_battery_unrestricted", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3446, 106)
      ))
    }

public val Res.string.check_battery_unrestricted: StringResource
  get() = com.galteno.app.android.check_battery_unrestricted

@OptIn(InternalResourceApi::class)
private val check_biometric_no_sensor: StringResource by lazy {
      // Bytes 3553 through 3649. The five check_biometric_ entries span 3553 through 4124, in the
      // same order as declared.
      StringResource("string:check_biometric_no_sensor", "check_biometric_no_sensor", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3553, 97)
      ))
    }

public val Res.string.check_biometric_no_sensor: StringResource
  get() = com.galteno.app.android.check_biometric_no_sensor

@OptIn(InternalResourceApi::class)
private val check_biometric_none: StringResource by lazy {
      StringResource("string:check_biometric_none", "check_biometric_none", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3651, 136)
      ))
    }

public val Res.string.check_biometric_none: StringResource
  get() = com.galteno.app.android.check_biometric_none

@OptIn(InternalResourceApi::class)
private val check_biometric_ready: StringResource by lazy {
      StringResource("string:check_biometric_ready", "check_biometric_ready", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3788, 109)
      ))
    }

public val Res.string.check_biometric_ready: StringResource
  get() = com.galteno.app.android.check_biometric_ready

@OptIn(InternalResourceApi::class)
private val check_biometric_unavailable: StringResource by lazy {
      StringResource("string:check_biometric_unavailable", "check_biometric_unavailable", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3898, 99)
      ))
    }

public val Res.string.check_biometric_unavailable: StringResource
  get() = com.galteno.app.android.check_biometric_unavailable

@OptIn(InternalResourceApi::class)
private val check_biometric_unknown: StringResource by lazy {
      StringResource("string:check_biometric_unknown", "check_biometric_unknown", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3998, 127)
      ))
    }

public val Res.string.check_biometric_unknown: StringResource
  get() = com.galteno.app.android.check_biometric_unknown

@OptIn(InternalResourceApi::class)
private val check_channel_blocked: StringResource by lazy {
      // Bytes 4126 through 4286. The three check_channel_ entries follow, ending at 4485.
      StringResource("string:check_channel_blocked", "check_channel_blocked", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4126, 161)
      ))
    }

public val Res.string.check_channel_blocked: StringResource
  get() = com.galteno.app.android.check_channel_blocked

@OptIn(InternalResourceApi::class)
private val check_channel_ok: StringResource by lazy {
      StringResource("string:check_channel_ok", "check_channel_ok", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4288, 80)
      ))
    }

public val Res.string.check_channel_ok: StringResource
  get() = com.galteno.app.android.check_channel_ok

@OptIn(InternalResourceApi::class)
private val check_channel_unknown: StringResource by lazy {
      StringResource("string:check_channel_unknown", "check_channel_unknown", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4369, 117)
      ))
    }

public val Res.string.check_channel_unknown: StringResource
  get() = com.galteno.app.android.check_channel_unknown

@OptIn(InternalResourceApi::class)
private val check_device_check: StringResource by lazy {
      // Offset 4639 places this after check_device_check_text, which covers 4487 through 4637.
      // This range is bytes 4639 through 4680.
      StringResource("string:check_device_check", "check_device_check", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4639, 42)
      ))
    }

public val Res.string.check_device_check: StringResource
  get() = com.galteno.app.android.check_device_check

@OptIn(InternalResourceApi::class)
private val check_device_check_text: StringResource by lazy {
      // Bytes 4487 through 4637. It sits right after check_channel_unknown ends at 4485, ahead of
      // the shorter key declared above it.
      StringResource("string:check_device_check_text", "check_device_check_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4487, 151)
      ))
    }

public val Res.string.check_device_check_text: StringResource
  get() = com.galteno.app.android.check_device_check_text

@OptIn(InternalResourceApi::class)
private val check_fix_allow_notifications: StringResource by lazy {
      // Bytes 4682 through 4746. The four check_fix_ entries span 4682 through 4917.
      StringResource("string:check_fix_allow_notifications", "check_fix_allow_notifications", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4682, 65)
      ))
    }

public val Res.string.check_fix_allow_notifications: StringResource
  get() = com.galteno.app.android.check_fix_allow_notifications

@OptIn(InternalResourceApi::class)
private val check_fix_battery: StringResource by lazy {
      StringResource("string:check_fix_battery", "check_fix_battery", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4748, 49)
      ))
    }

public val Res.string.check_fix_battery: StringResource
  get() = com.galteno.app.android.check_fix_battery

@OptIn(InternalResourceApi::class)
private val check_fix_channel: StringResource by lazy {
      StringResource("string:check_fix_channel", "check_fix_channel", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4798, 61)
      ))
    }

public val Res.string.check_fix_channel: StringResource
  get() = com.galteno.app.android.check_fix_channel

@OptIn(InternalResourceApi::class)
private val check_fix_security: StringResource by lazy {
      StringResource("string:check_fix_security", "check_fix_security", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4860, 58)
      ))
    }

public val Res.string.check_fix_security: StringResource
  get() = com.galteno.app.android.check_fix_security

@OptIn(InternalResourceApi::class)
private val check_grade_calls: StringResource by lazy {
      // Bytes 4919 through 4979. The three check_grade_ entries run on to 5181.
      StringResource("string:check_grade_calls", "check_grade_calls", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4919, 61)
      ))
    }

public val Res.string.check_grade_calls: StringResource
  get() = com.galteno.app.android.check_grade_calls

@OptIn(InternalResourceApi::class)
private val check_grade_older: StringResource by lazy {
      StringResource("string:check_grade_older", "check_grade_older", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4981, 113)
      ))
    }

public val Res.string.check_grade_older: StringResource
  get() = com.galteno.app.android.check_grade_older

@OptIn(InternalResourceApi::class)
private val check_grade_passkey: StringResource by lazy {
      StringResource("string:check_grade_passkey", "check_grade_passkey", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5095, 87)
      ))
    }

public val Res.string.check_grade_passkey: StringResource
  get() = com.galteno.app.android.check_grade_passkey

@OptIn(InternalResourceApi::class)
private val check_intro: StringResource by lazy {
      // Bytes 5183 through 5325, 143 bytes long.
      StringResource("string:check_intro", "check_intro", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5183, 143)
      ))
    }

public val Res.string.check_intro: StringResource
  get() = com.galteno.app.android.check_intro

@OptIn(InternalResourceApi::class)
private val check_keys_not_read: StringResource by lazy {
      StringResource("string:check_keys_not_read", "check_keys_not_read", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5327, 127)
      ))
    }

public val Res.string.check_keys_not_read: StringResource
  get() = com.galteno.app.android.check_keys_not_read

@OptIn(InternalResourceApi::class)
private val check_last_wake: StringResource by lazy {
      // Offset 5520 follows check_last_wake_none (bytes 5455 through 5518), so this range, bytes
      // 5520 through 5582, is read from later in the file than the entry declared after it.
      StringResource("string:check_last_wake", "check_last_wake", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5520, 63)
      ))
    }

public val Res.string.check_last_wake: StringResource
  get() = com.galteno.app.android.check_last_wake

@OptIn(InternalResourceApi::class)
private val check_last_wake_none: StringResource by lazy {
      // Bytes 5455 through 5518. They follow check_keys_not_read, which ends at 5453.
      StringResource("string:check_last_wake_none", "check_last_wake_none", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5455, 64)
      ))
    }

public val Res.string.check_last_wake_none: StringResource
  get() = com.galteno.app.android.check_last_wake_none

@OptIn(InternalResourceApi::class)
private val check_mark_attention: StringResource by lazy {
      StringResource("string:check_mark_attention", "check_mark_attention", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5584, 48)
      ))
    }

public val Res.string.check_mark_attention: StringResource
  get() = com.galteno.app.android.check_mark_attention

@OptIn(InternalResourceApi::class)
private val check_mark_not_checked: StringResource by lazy {
      StringResource("string:check_mark_not_checked", "check_mark_not_checked", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5633, 46)
      ))
    }

public val Res.string.check_mark_not_checked: StringResource
  get() = com.galteno.app.android.check_mark_not_checked

@OptIn(InternalResourceApi::class)
private val check_mark_ok: StringResource by lazy {
      // Bytes 5680 through 5704, 25 bytes long, the shortest of the three check_mark_ entries,
      // which span 5584 through 5704.
      StringResource("string:check_mark_ok", "check_mark_ok", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5680, 25)
      ))
    }

public val Res.string.check_mark_ok: StringResource
  get() = com.galteno.app.android.check_mark_ok

@OptIn(InternalResourceApi::class)
private val check_not_proven_by_mail: StringResource by lazy {
      StringResource("string:check_not_proven_by_mail", "check_not_proven_by_mail", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5706, 60)
      ))
    }

public val Res.string.check_not_proven_by_mail: StringResource
  get() = com.galteno.app.android.check_not_proven_by_mail

@OptIn(InternalResourceApi::class)
private val check_notifications_allowed: StringResource by lazy {
      // Bytes 5767 through 5837. check_notifications_off follows at 5839.
      StringResource("string:check_notifications_allowed", "check_notifications_allowed", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5767, 71)
      ))
    }

public val Res.string.check_notifications_allowed: StringResource
  get() = com.galteno.app.android.check_notifications_allowed

@OptIn(InternalResourceApi::class)
private val check_notifications_off: StringResource by lazy {
      StringResource("string:check_notifications_off", "check_notifications_off", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5839, 131)
      ))
    }

public val Res.string.check_notifications_off: StringResource
  get() = com.galteno.app.android.check_notifications_off

@OptIn(InternalResourceApi::class)
private val check_pc_key_proven: StringResource by lazy {
      // Bytes 5971 through 6069, 99 bytes long.
      StringResource("string:check_pc_key_proven", "check_pc_key_proven", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5971, 99)
      ))
    }

public val Res.string.check_pc_key_proven: StringResource
  get() = com.galteno.app.android.check_pc_key_proven

@OptIn(InternalResourceApi::class)
private val check_peek_failed: StringResource by lazy {
      // Bytes 6071 through 6179. The six check_peek_ entries run in declared order up to 6838.
      StringResource("string:check_peek_failed", "check_peek_failed", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6071, 109)
      ))
    }

public val Res.string.check_peek_failed: StringResource
  get() = com.galteno.app.android.check_peek_failed

@OptIn(InternalResourceApi::class)
private val check_peek_no_key: StringResource by lazy {
      StringResource("string:check_peek_no_key", "check_peek_no_key", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6181, 161)
      ))
    }

public val Res.string.check_peek_no_key: StringResource
  get() = com.galteno.app.android.check_peek_no_key

@OptIn(InternalResourceApi::class)
private val check_peek_not_checked: StringResource by lazy {
      StringResource("string:check_peek_not_checked", "check_peek_not_checked", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6343, 110)
      ))
    }

public val Res.string.check_peek_not_checked: StringResource
  get() = com.galteno.app.android.check_peek_not_checked

@OptIn(InternalResourceApi::class)
private val check_peek_ok: StringResource by lazy {
      StringResource("string:check_peek_ok", "check_peek_ok", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6454, 93)
      ))
    }

public val Res.string.check_peek_ok: StringResource
  get() = com.galteno.app.android.check_peek_ok

@OptIn(InternalResourceApi::class)
private val check_peek_older: StringResource by lazy {
      StringResource("string:check_peek_older", "check_peek_older", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6548, 108)
      ))
    }

public val Res.string.check_peek_older: StringResource
  get() = com.galteno.app.android.check_peek_older

@OptIn(InternalResourceApi::class)
private val check_peek_refused: StringResource by lazy {
      StringResource("string:check_peek_refused", "check_peek_refused", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6657, 182)
      ))
    }

public val Res.string.check_peek_refused: StringResource
  get() = com.galteno.app.android.check_peek_refused

@OptIn(InternalResourceApi::class)
private val check_phone: StringResource by lazy {
      // Offset 6932 places this after check_phone_not_checked (6840 through 6930). This range is
      // bytes 6932 through 6966.
      StringResource("string:check_phone", "check_phone", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6932, 35)
      ))
    }

public val Res.string.check_phone: StringResource
  get() = com.galteno.app.android.check_phone

@OptIn(InternalResourceApi::class)
private val check_phone_not_checked: StringResource by lazy {
      // Bytes 6840 through 6930, directly after check_peek_refused ends at 6838.
      StringResource("string:check_phone_not_checked", "check_phone_not_checked", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6840, 91)
      ))
    }

public val Res.string.check_phone_not_checked: StringResource
  get() = com.galteno.app.android.check_phone_not_checked

@OptIn(InternalResourceApi::class)
private val check_push_address_none: StringResource by lazy {
      // Bytes 6968 through 7126. The check_push_ entries from here through check_push_older span
      // 6968 through 7713.
      StringResource("string:check_push_address_none", "check_push_address_none", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6968, 159)
      ))
    }

public val Res.string.check_push_address_none: StringResource
  get() = com.galteno.app.android.check_push_address_none

@OptIn(InternalResourceApi::class)
private val check_push_address_ok: StringResource by lazy {
      StringResource("string:check_push_address_ok", "check_push_address_ok", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7128, 93)
      ))
    }

public val Res.string.check_push_address_ok: StringResource
  get() = com.galteno.app.android.check_push_address_ok

@OptIn(InternalResourceApi::class)
private val check_push_address_plain: StringResource by lazy {
      StringResource("string:check_push_address_plain", "check_push_address_plain", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7222, 116)
      ))
    }

public val Res.string.check_push_address_plain: StringResource
  get() = com.galteno.app.android.check_push_address_plain

@OptIn(InternalResourceApi::class)
private val check_push_held: StringResource by lazy {
      StringResource("string:check_push_held", "check_push_held", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7339, 87)
      ))
    }

public val Res.string.check_push_held: StringResource
  get() = com.galteno.app.android.check_push_held

@OptIn(InternalResourceApi::class)
private val check_push_missing: StringResource by lazy {
      StringResource("string:check_push_missing", "check_push_missing", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7427, 162)
      ))
    }

public val Res.string.check_push_missing: StringResource
  get() = com.galteno.app.android.check_push_missing

@OptIn(InternalResourceApi::class)
private val check_push_older: StringResource by lazy {
      StringResource("string:check_push_older", "check_push_older", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7590, 124)
      ))
    }

public val Res.string.check_push_older: StringResource
  get() = com.galteno.app.android.check_push_older

@OptIn(InternalResourceApi::class)
private val check_running: StringResource by lazy {
      // Bytes 7715 through 7751, 37 bytes long.
      StringResource("string:check_running", "check_running", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7715, 37)
      ))
    }

public val Res.string.check_running: StringResource
  get() = com.galteno.app.android.check_running

@OptIn(InternalResourceApi::class)
private val check_screen_lock_none: StringResource by lazy {
      StringResource("string:check_screen_lock_none", "check_screen_lock_none", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7753, 98)
      ))
    }

public val Res.string.check_screen_lock_none: StringResource
  get() = com.galteno.app.android.check_screen_lock_none

@OptIn(InternalResourceApi::class)
private val check_screen_lock_set: StringResource by lazy {
      // Bytes 7852 through 7908. The two check_screen_lock_ ranges cover 7753 through 7908.
      StringResource("string:check_screen_lock_set", "check_screen_lock_set", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7852, 57)
      ))
    }

public val Res.string.check_screen_lock_set: StringResource
  get() = com.galteno.app.android.check_screen_lock_set

@OptIn(InternalResourceApi::class)
private val check_server_bad_answer: StringResource by lazy {
      // Bytes 7910 through 8024. The five check_server_ entries span 7910 through 8389.
      StringResource("string:check_server_bad_answer", "check_server_bad_answer", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7910, 115)
      ))
    }

public val Res.string.check_server_bad_answer: StringResource
  get() = com.galteno.app.android.check_server_bad_answer

@OptIn(InternalResourceApi::class)
private val check_server_down: StringResource by lazy {
      StringResource("string:check_server_down", "check_server_down", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8026, 141)
      ))
    }

public val Res.string.check_server_down: StringResource
  get() = com.galteno.app.android.check_server_down

@OptIn(InternalResourceApi::class)
private val check_server_ok: StringResource by lazy {
      StringResource("string:check_server_ok", "check_server_ok", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8168, 51)
      ))
    }

public val Res.string.check_server_ok: StringResource
  get() = com.galteno.app.android.check_server_ok

@OptIn(InternalResourceApi::class)
private val check_server_refused: StringResource by lazy {
      StringResource("string:check_server_refused", "check_server_refused", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8220, 100)
      ))
    }

public val Res.string.check_server_refused: StringResource
  get() = com.galteno.app.android.check_server_refused

@OptIn(InternalResourceApi::class)
private val check_server_slow: StringResource by lazy {
      StringResource("string:check_server_slow", "check_server_slow", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8321, 69)
      ))
    }

public val Res.string.check_server_slow: StringResource
  get() = com.galteno.app.android.check_server_slow

@OptIn(InternalResourceApi::class)
private val check_session_bad_answer: StringResource by lazy {
      // Bytes 8391 through 8518. The eight check_session_ entries run in declared order up to
      // 9302.
      StringResource("string:check_session_bad_answer", "check_session_bad_answer", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8391, 128)
      ))
    }

public val Res.string.check_session_bad_answer: StringResource
  get() = com.galteno.app.android.check_session_bad_answer

@OptIn(InternalResourceApi::class)
private val check_session_down: StringResource by lazy {
      StringResource("string:check_session_down", "check_session_down", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8520, 110)
      ))
    }

public val Res.string.check_session_down: StringResource
  get() = com.galteno.app.android.check_session_down

@OptIn(InternalResourceApi::class)
private val check_session_keys: StringResource by lazy {
      StringResource("string:check_session_keys", "check_session_keys", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8631, 82)
      ))
    }

public val Res.string.check_session_keys: StringResource
  get() = com.galteno.app.android.check_session_keys

@OptIn(InternalResourceApi::class)
private val check_session_not_checked: StringResource by lazy {
      StringResource("string:check_session_not_checked", "check_session_not_checked", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8714, 97)
      ))
    }

public val Res.string.check_session_not_checked: StringResource
  get() = com.galteno.app.android.check_session_not_checked

@OptIn(InternalResourceApi::class)
private val check_session_ok: StringResource by lazy {
      StringResource("string:check_session_ok", "check_session_ok", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8812, 104)
      ))
    }

public val Res.string.check_session_ok: StringResource
  get() = com.galteno.app.android.check_session_ok

@OptIn(InternalResourceApi::class)
private val check_session_other_phone: StringResource by lazy {
      StringResource("string:check_session_other_phone", "check_session_other_phone", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8917, 141)
      ))
    }

public val Res.string.check_session_other_phone: StringResource
  get() = com.galteno.app.android.check_session_other_phone

@OptIn(InternalResourceApi::class)
private val check_session_refused: StringResource by lazy {
      StringResource("string:check_session_refused", "check_session_refused", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9059, 173)
      ))
    }

public val Res.string.check_session_refused: StringResource
  get() = com.galteno.app.android.check_session_refused

@OptIn(InternalResourceApi::class)
private val check_session_slow: StringResource by lazy {
      StringResource("string:check_session_slow", "check_session_slow", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9233, 70)
      ))
    }

public val Res.string.check_session_slow: StringResource
  get() = com.galteno.app.android.check_session_slow

@OptIn(InternalResourceApi::class)
private val check_title: StringResource by lazy {
      // Bytes 9304 through 9330, the last check_ range.
      StringResource("string:check_title", "check_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9304, 27)
      ))
    }

public val Res.string.check_title: StringResource
  get() = com.galteno.app.android.check_title

@OptIn(InternalResourceApi::class)
private val colour_text: StringResource by lazy {
      // Bytes 9332 through 9422. colour_text sorts before colour_title, and the file stores them
      // in that same order.
      StringResource("string:colour_text", "colour_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9332, 91)
      ))
    }

public val Res.string.colour_text: StringResource
  get() = com.galteno.app.android.colour_text

@OptIn(InternalResourceApi::class)
private val colour_title: StringResource by lazy {
      StringResource("string:colour_title", "colour_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9424, 48)
      ))
    }

public val Res.string.colour_title: StringResource
  get() = com.galteno.app.android.colour_title

@OptIn(InternalResourceApi::class)
private val confirm_busy: StringResource by lazy {
      // Bytes 9473 through 9548. The five confirm_ entries span 9473 through 9859.
      StringResource("string:confirm_busy", "confirm_busy", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9473, 76)
      ))
    }

public val Res.string.confirm_busy: StringResource
  get() = com.galteno.app.android.confirm_busy

@OptIn(InternalResourceApi::class)
private val confirm_name: StringResource by lazy {
      StringResource("string:confirm_name", "confirm_name", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9550, 76)
      ))
    }

public val Res.string.confirm_name: StringResource
  get() = com.galteno.app.android.confirm_name

@OptIn(InternalResourceApi::class)
private val confirm_org: StringResource by lazy {
      StringResource("string:confirm_org", "confirm_org", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9627, 43)
      ))
    }

public val Res.string.confirm_org: StringResource
  get() = com.galteno.app.android.confirm_org

@OptIn(InternalResourceApi::class)
private val confirm_pair: StringResource by lazy {
      StringResource("string:confirm_pair", "confirm_pair", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9671, 28)
      ))
    }

public val Res.string.confirm_pair: StringResource
  get() = com.galteno.app.android.confirm_pair

@OptIn(InternalResourceApi::class)
private val confirm_text: StringResource by lazy {
      // Bytes 9700 through 9859 (9700 + 160 − 1). Byte 9859 is the highest byte any item here
      // references.
      StringResource("string:confirm_text", "confirm_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9700, 160)
      ))
    }

public val Res.string.confirm_text: StringResource
  get() = com.galteno.app.android.confirm_text

/**
 * Copies all 100 resources into the given map. Because the function itself carries
 * InternalResourceApi, every caller must opt in, and internal visibility limits it to this module.
 * It returns nothing; its only effect is on the map.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // The keys are the bare names, without the string: prefix held in each id. MutableMap.put
  // replaces any value already stored under a key, so a caller's earlier entries with these names
  // are overwritten. Reading the property here runs its lazy initializer if nothing has yet.
  map.put("answer_1h", Res.string.answer_1h)
  map.put("answer_24h", Res.string.answer_24h)
  map.put("answer_always", Res.string.answer_always)
  map.put("answer_once", Res.string.answer_once)
  map.put("appearance_dark", Res.string.appearance_dark)
  map.put("appearance_light", Res.string.appearance_light)
  // Map order does not depend on file offsets, so putting appearance_system before
  // appearance_system_text has no effect on which bytes each one reads.
  map.put("appearance_system", Res.string.appearance_system)
  map.put("appearance_system_text", Res.string.appearance_system_text)
  map.put("appearance_text", Res.string.appearance_text)
  map.put("approval_bad_answer", Res.string.approval_bad_answer)
  map.put("approval_choose_again", Res.string.approval_choose_again)
  map.put("approval_expired", Res.string.approval_expired)
  map.put("approval_key_invalidated", Res.string.approval_key_invalidated)
  // There is one put per declared resource, 100 in all. A block added above without its own line
  // here can be reached through its extension property but not through this map.
  map.put("approval_keys", Res.string.approval_keys)
  map.put("approval_keys_not_read", Res.string.approval_keys_not_read)
  map.put("approval_no_biometric", Res.string.approval_no_biometric)
  map.put("approval_not_confirmed", Res.string.approval_not_confirmed)
  map.put("approval_not_quick", Res.string.approval_not_quick)
  map.put("approval_not_waiting", Res.string.approval_not_waiting)
  map.put("approval_refused", Res.string.approval_refused)
  map.put("approval_session", Res.string.approval_session)
  map.put("approval_too_late", Res.string.approval_too_late)
  map.put("approval_unreachable", Res.string.approval_unreachable)
  map.put("approval_wrong_device", Res.string.approval_wrong_device)
  // Short keys such as back and cancel go in by the same rule; nothing here checks a key against
  // its resource's id.
  map.put("back", Res.string.back)
  map.put("cancel", Res.string.cancel)
  map.put("check_again", Res.string.check_again)
  map.put("check_approval_key_at_approval", Res.string.check_approval_key_at_approval)
  map.put("check_approval_key_invalidated", Res.string.check_approval_key_invalidated)
  map.put("check_approval_key_missing", Res.string.check_approval_key_missing)
  map.put("check_approval_key_ok", Res.string.check_approval_key_ok)
  map.put("check_battery_restricted", Res.string.check_battery_restricted)
  map.put("check_battery_unknown", Res.string.check_battery_unknown)
  map.put("check_battery_unrestricted", Res.string.check_battery_unrestricted)
  map.put("check_biometric_no_sensor", Res.string.check_biometric_no_sensor)
  map.put("check_biometric_none", Res.string.check_biometric_none)
  map.put("check_biometric_ready", Res.string.check_biometric_ready)
  map.put("check_biometric_unavailable", Res.string.check_biometric_unavailable)
  map.put("check_biometric_unknown", Res.string.check_biometric_unknown)
  map.put("check_channel_blocked", Res.string.check_channel_blocked)
  map.put("check_channel_ok", Res.string.check_channel_ok)
  map.put("check_channel_unknown", Res.string.check_channel_unknown)
  // Reached after every earlier put has already forced its lazy value, so by the end of this
  // function all 100 instances exist.
  map.put("check_device_check", Res.string.check_device_check)
  map.put("check_device_check_text", Res.string.check_device_check_text)
  map.put("check_fix_allow_notifications", Res.string.check_fix_allow_notifications)
  map.put("check_fix_battery", Res.string.check_fix_battery)
  map.put("check_fix_channel", Res.string.check_fix_channel)
  map.put("check_fix_security", Res.string.check_fix_security)
  map.put("check_grade_calls", Res.string.check_grade_calls)
  map.put("check_grade_older", Res.string.check_grade_older)
  map.put("check_grade_passkey", Res.string.check_grade_passkey)
  map.put("check_intro", Res.string.check_intro)
  map.put("check_keys_not_read", Res.string.check_keys_not_read)
  // The map keeps whatever iteration order the caller's implementation gives it. With an
  // insertion-ordered map, the order is the key order used in these lines.
  map.put("check_last_wake", Res.string.check_last_wake)
  map.put("check_last_wake_none", Res.string.check_last_wake_none)
  map.put("check_mark_attention", Res.string.check_mark_attention)
  map.put("check_mark_not_checked", Res.string.check_mark_not_checked)
  map.put("check_mark_ok", Res.string.check_mark_ok)
  map.put("check_not_proven_by_mail", Res.string.check_not_proven_by_mail)
  map.put("check_notifications_allowed", Res.string.check_notifications_allowed)
  map.put("check_notifications_off", Res.string.check_notifications_off)
  map.put("check_pc_key_proven", Res.string.check_pc_key_proven)
  map.put("check_peek_failed", Res.string.check_peek_failed)
  map.put("check_peek_no_key", Res.string.check_peek_no_key)
  map.put("check_peek_not_checked", Res.string.check_peek_not_checked)
  map.put("check_peek_ok", Res.string.check_peek_ok)
  map.put("check_peek_older", Res.string.check_peek_older)
  map.put("check_peek_refused", Res.string.check_peek_refused)
  // As with check_device_check and check_last_wake, the code order here differs from file order,
  // and that only matters to the offsets above.
  map.put("check_phone", Res.string.check_phone)
  map.put("check_phone_not_checked", Res.string.check_phone_not_checked)
  map.put("check_push_address_none", Res.string.check_push_address_none)
  map.put("check_push_address_ok", Res.string.check_push_address_ok)
  map.put("check_push_address_plain", Res.string.check_push_address_plain)
  map.put("check_push_held", Res.string.check_push_held)
  map.put("check_push_missing", Res.string.check_push_missing)
  map.put("check_push_older", Res.string.check_push_older)
  map.put("check_running", Res.string.check_running)
  map.put("check_screen_lock_none", Res.string.check_screen_lock_none)
  map.put("check_screen_lock_set", Res.string.check_screen_lock_set)
  map.put("check_server_bad_answer", Res.string.check_server_bad_answer)
  map.put("check_server_down", Res.string.check_server_down)
  map.put("check_server_ok", Res.string.check_server_ok)
  map.put("check_server_refused", Res.string.check_server_refused)
  map.put("check_server_slow", Res.string.check_server_slow)
  map.put("check_session_bad_answer", Res.string.check_session_bad_answer)
  map.put("check_session_down", Res.string.check_session_down)
  map.put("check_session_keys", Res.string.check_session_keys)
  map.put("check_session_not_checked", Res.string.check_session_not_checked)
  map.put("check_session_ok", Res.string.check_session_ok)
  map.put("check_session_other_phone", Res.string.check_session_other_phone)
  map.put("check_session_refused", Res.string.check_session_refused)
  map.put("check_session_slow", Res.string.check_session_slow)
  map.put("check_title", Res.string.check_title)
  map.put("colour_text", Res.string.colour_text)
  map.put("colour_title", Res.string.colour_title)
  map.put("confirm_busy", Res.string.confirm_busy)
  map.put("confirm_name", Res.string.confirm_name)
  map.put("confirm_org", Res.string.confirm_org)
  map.put("confirm_pair", Res.string.confirm_pair)
  // This is the last of the 100 puts. Afterwards the map holds every key from answer_1h to
  // confirm_text, with existing entries of the same names replaced.
  map.put("confirm_text", Res.string.confirm_text)
}
