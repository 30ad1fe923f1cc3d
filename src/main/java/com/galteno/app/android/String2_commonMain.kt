/*
 * Declares lazily built string-resource handles for the Compose Multiplatform resources library.
 * Each handle points at a byte range inside one shared strings.commonMain.cvr file under the MD
 * prefix. Every property builds its StringResource on first read and returns that same instance
 * afterwards. _collectCommonMainString2Resources reads all the properties and files them into a
 * caller-supplied map by key, and it is the one place here where they are used together. No text
 * is read from the file in this code: the handles only record where each entry lives, and the
 * library resolves a handle when the string is requested.
 */
package com.galteno.app.android

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Shared path prefix that is joined to every ResourceItem path below, so each entry resolves to
 * composeResources/com.galteno.app.android/values/strings.commonMain.cvr. Editing it moves every
 * entry of this file at once. It is private, so nothing outside this file can read it.
 */
private const val MD = "composeResources/com.galteno.app.android/"

/**
 * Each property in this file has the same shape: a by lazy delegate builds the StringResource on
 * the first read. Under Kotlin's default synchronized lazy mode, it is built only once even when
 * several threads read it at the same time. The delegate belongs to the property rather than to
 * the receiver, so every read returns one shared instance.
 */
val Res.string.request_decline_text: StringResource by lazy {
      // The first argument is the id, which is the key prefixed with string:, and the second is
      // the plain key that the collector below uses as its map key. The set holds a single
      // ResourceItem. Its empty qualifier set carries no language or other environment qualifier,
      // so that item is the only candidate in every environment.
      StringResource("string:request_decline_text", "request_decline_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20434, 76)
      ))
    }

/**
 * Offsets are byte positions in the .cvr file and sizes are byte counts. request_decline_text
 * covers 20434 to 20509 (20434 plus 76 bytes, minus one), byte 20510 is skipped, and this entry
 * starts at 20511. Neighbouring entries are normally one byte apart.
 */
val Res.string.request_decline_title: StringResource by lazy {
      StringResource("string:request_decline_title", "request_decline_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20511, 53)
      ))
    }

/**
 * This entry runs from 20565 for 68 bytes and ends at 20632. request_end, the next property here,
 * starts at 20670 rather than 20634, so the ranges are not contiguous between every pair. Keep
 * each offset exactly as given; don't recompute it from its neighbour.
 */
val Res.string.request_declined: StringResource by lazy {
      StringResource("string:request_declined", "request_declined", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20565, 68)
      ))
    }

val Res.string.request_end: StringResource by lazy {
      StringResource("string:request_end", "request_end", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20670, 47)
      ))
    }

/**
 * Back to the usual spacing: request_end ends at 20716 (20670 plus 47, minus one), and this entry
 * starts at 20718.
 */
val Res.string.request_expired: StringResource by lazy {
      StringResource("string:request_expired", "request_expired", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20718, 119)
      ))
    }

val Res.string.request_keep: StringResource by lazy {
      StringResource("string:request_keep", "request_keep", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20838, 32)
      ))
    }

/**
 * request_keep's 32 bytes from 20838 end at 20869, so this entry begins at 20871. A size or offset
 * changed on one entry without its neighbours would make two ranges overlap or leave a range
 * pointing into the middle of another entry.
 */
val Res.string.request_loading: StringResource by lazy {
      StringResource("string:request_loading", "request_loading", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20871, 55)
      ))
    }

val Res.string.request_not_verified: StringResource by lazy {
      StringResource("string:request_not_verified", "request_not_verified", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20927, 100)
      ))
    }

val Res.string.request_open_again: StringResource by lazy {
      StringResource("string:request_open_again", "request_open_again", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21028, 46)
      ))
    }

/**
 * Sizes count bytes of the stored entry, so a size of 120 need not equal the number of characters
 * the user will see.
 */
val Res.string.request_read: StringResource by lazy {
      StringResource("string:request_read", "request_read", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21075, 120)
      ))
    }

val Res.string.request_scroll: StringResource by lazy {
      StringResource("string:request_scroll", "request_scroll", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21196, 86)
      ))
    }

val Res.string.request_signing: StringResource by lazy {
      StringResource("string:request_signing", "request_signing", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21283, 79)
      ))
    }

val Res.string.request_title: StringResource by lazy {
      StringResource("string:request_title", "request_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21363, 61)
      ))
    }

val Res.string.request_within: StringResource by lazy {
      StringResource("string:request_within", "request_within", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21425, 50)
      ))
    }

/**
 * save is the shortest entry in this file at 20 bytes, from 21476 to 21495. Its key has no screen
 * prefix, and the map key in the collector below is the same bare word.
 */
val Res.string.save: StringResource by lazy {
      StringResource("string:save", "save", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21476, 20)
      ))
    }

/**
 * The scan_ entries follow the one-byte spacing. save ends at 21495 and scan_allow starts at
 * 21497. scan_allow's 42 bytes end at 21538, so scan_camera_failed begins at 21540.
 */
val Res.string.scan_allow: StringResource by lazy {
      StringResource("string:scan_allow", "scan_allow", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21497, 42)
      ))
    }

val Res.string.scan_camera_failed: StringResource by lazy {
      StringResource("string:scan_camera_failed", "scan_camera_failed", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21540, 114)
      ))
    }

val Res.string.scan_denied: StringResource by lazy {
      StringResource("string:scan_denied", "scan_denied", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21655, 75)
      ))
    }

val Res.string.scan_not_a_code: StringResource by lazy {
      StringResource("string:scan_not_a_code", "scan_not_a_code", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21731, 143)
      ))
    }

val Res.string.scan_point: StringResource by lazy {
      StringResource("string:scan_point", "scan_point", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21875, 78)
      ))
    }

val Res.string.scan_title: StringResource by lazy {
      StringResource("string:scan_title", "scan_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21954, 46)
      ))
    }

val Res.string.scan_why_camera: StringResource by lazy {
      StringResource("string:scan_why_camera", "scan_why_camera", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22001, 135)
      ))
    }

/**
 * Byte order in the file need not follow declaration order. sent_confirm starts at 22280, after
 * sent_confirmed at 22137, which is declared below it. sent_confirmed's 142 bytes end at 22278,
 * and this entry follows after the skipped byte 22279.
 */
val Res.string.sent_confirm: StringResource by lazy {
      StringResource("string:sent_confirm", "sent_confirm", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22280, 32)
      ))
    }

/**
 * This entry is declared after sent_confirm but sits earlier in the file. It directly follows
 * scan_why_camera, whose 135 bytes from 22001 end at 22135.
 */
val Res.string.sent_confirmed: StringResource by lazy {
      StringResource("string:sent_confirmed", "sent_confirmed", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22137, 142)
      ))
    }

val Res.string.sent_decline_text: StringResource by lazy {
      StringResource("string:sent_decline_text", "sent_decline_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22313, 69)
      ))
    }

val Res.string.sent_decline_title: StringResource by lazy {
      StringResource("string:sent_decline_title", "sent_decline_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22383, 54)
      ))
    }

val Res.string.sent_declined: StringResource by lazy {
      StringResource("string:sent_declined", "sent_declined", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22438, 85)
      ))
    }

/**
 * At 217 bytes, from 22524 to 22740, this is one of the longer entries. sent_scroll begins at
 * 22742, one byte past its end.
 */
val Res.string.sent_read: StringResource by lazy {
      StringResource("string:sent_read", "sent_read", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22524, 217)
      ))
    }

val Res.string.sent_scroll: StringResource by lazy {
      StringResource("string:sent_scroll", "sent_scroll", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22742, 59)
      ))
    }

val Res.string.sent_title: StringResource by lazy {
      StringResource("string:sent_title", "sent_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22802, 66)
      ))
    }

/**
 * server_colour and server_rename are both 29 bytes long: this one covers 22869 to 22897 and the
 * next covers 22899 to 22927.
 */
val Res.string.server_colour: StringResource by lazy {
      StringResource("string:server_colour", "server_colour", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22869, 29)
      ))
    }

val Res.string.server_rename: StringResource by lazy {
      StringResource("string:server_rename", "server_rename", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22899, 29)
      ))
    }

val Res.string.settings_about: StringResource by lazy {
      StringResource("string:settings_about", "settings_about", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22929, 30)
      ))
    }

/**
 * settings_account at 23049 comes after settings_account_unknown in the file, which is the reverse
 * of their declaration order. 22960 plus 88 bytes ends at 23047, and 23048 is the skipped byte.
 */
val Res.string.settings_account: StringResource by lazy {
      StringResource("string:settings_account", "settings_account", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23049, 44)
      ))
    }

val Res.string.settings_account_unknown: StringResource by lazy {
      StringResource("string:settings_account_unknown", "settings_account_unknown", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22960, 88)
      ))
    }

val Res.string.settings_add: StringResource by lazy {
      StringResource("string:settings_add", "settings_add", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23094, 36)
      ))
    }

val Res.string.settings_appearance: StringResource by lazy {
      StringResource("string:settings_appearance", "settings_appearance", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23171, 43)
      ))
    }

/**
 * The same reversal applies here: settings_appearance_row covers 23131 to 23169, so
 * settings_appearance, declared above, starts at 23171.
 */
val Res.string.settings_appearance_row: StringResource by lazy {
      StringResource("string:settings_appearance_row", "settings_appearance_row", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23131, 39)
      ))
    }

/**
 * The three settings_check entries lie in the order row, text, then plain key. 23215 plus 46 plus
 * one gives 23262 for settings_check_text. 23262 plus 99 plus one gives 23362 for this entry.
 */
val Res.string.settings_check: StringResource by lazy {
      StringResource("string:settings_check", "settings_check", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23362, 30)
      ))
    }

val Res.string.settings_check_row: StringResource by lazy {
      StringResource("string:settings_check_row", "settings_check_row", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23215, 46)
      ))
    }

val Res.string.settings_check_text: StringResource by lazy {
      StringResource("string:settings_check_text", "settings_check_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23262, 99)
      ))
    }

val Res.string.settings_device_check: StringResource by lazy {
      StringResource("string:settings_device_check", "settings_device_check", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23393, 45)
      ))
    }

val Res.string.settings_fingerprint: StringResource by lazy {
      StringResource("string:settings_fingerprint", "settings_fingerprint", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23439, 88)
      ))
    }

/**
 * The forget entries chain as confirm, text, title, then plain key. 23528 plus 39 plus one gives
 * 23568. Adding 356 plus one gives 23925. Adding 57 plus one gives 23983, where this entry starts.
 */
val Res.string.settings_forget: StringResource by lazy {
      StringResource("string:settings_forget", "settings_forget", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23983, 47)
      ))
    }

val Res.string.settings_forget_confirm: StringResource by lazy {
      StringResource("string:settings_forget_confirm", "settings_forget_confirm", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23528, 39)
      ))
    }

/**
 * At 356 bytes, from 23568 to 23923, settings_forget_text is the longest entry in this file.
 */
val Res.string.settings_forget_text: StringResource by lazy {
      StringResource("string:settings_forget_text", "settings_forget_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23568, 356)
      ))
    }

val Res.string.settings_forget_title: StringResource by lazy {
      StringResource("string:settings_forget_title", "settings_forget_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23925, 57)
      ))
    }

val Res.string.settings_grade: StringResource by lazy {
      StringResource("string:settings_grade", "settings_grade", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24031, 34)
      ))
    }

val Res.string.settings_host: StringResource by lazy {
      StringResource("string:settings_host", "settings_host", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24066, 41)
      ))
    }

val Res.string.settings_licences: StringResource by lazy {
      StringResource("string:settings_licences", "settings_licences", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24108, 77)
      ))
    }

/**
 * The notification entries run allowed, blocked, row, then plain key. 24186 plus 86 plus one is
 * 24273, 24273 plus 130 plus one is 24404, and 24404 plus 58 plus one is 24463, where this entry
 * starts.
 */
val Res.string.settings_notifications: StringResource by lazy {
      StringResource("string:settings_notifications", "settings_notifications", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24463, 50)
      ))
    }

val Res.string.settings_notifications_allowed: StringResource by lazy {
      StringResource("string:settings_notifications_allowed", "settings_notifications_allowed", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24186, 86)
      ))
    }

val Res.string.settings_notifications_blocked: StringResource by lazy {
      StringResource("string:settings_notifications_blocked", "settings_notifications_blocked", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24273, 130)
      ))
    }

val Res.string.settings_notifications_row: StringResource by lazy {
      StringResource("string:settings_notifications_row", "settings_notifications_row", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24404, 58)
      ))
    }

val Res.string.settings_org: StringResource by lazy {
      StringResource("string:settings_org", "settings_org", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24514, 44)
      ))
    }

val Res.string.settings_pairing: StringResource by lazy {
      StringResource("string:settings_pairing", "settings_pairing", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24693, 48)
      ))
    }

val Res.string.settings_pairing_open: StringResource by lazy {
      StringResource("string:settings_pairing_open", "settings_pairing_open", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24559, 133)
      ))
    }

val Res.string.settings_phone: StringResource by lazy {
      StringResource("string:settings_phone", "settings_phone", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24786, 38)
      ))
    }

val Res.string.settings_phone_name: StringResource by lazy {
      StringResource("string:settings_phone_name", "settings_phone_name", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24742, 43)
      ))
    }

val Res.string.settings_quick: StringResource by lazy {
      StringResource("string:settings_quick", "settings_quick", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25157, 70)
      ))
    }

/**
 * At 331 bytes, settings_quick_text covers 24825 to 25155, so settings_quick, declared above it,
 * starts at 25157.
 */
val Res.string.settings_quick_text: StringResource by lazy {
      StringResource("string:settings_quick_text", "settings_quick_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24825, 331)
      ))
    }

/**
 * The server entries lie in the order actions, no_answer, not_proven, waiting, servers, then this
 * one. 25228 plus 51 plus one gives 25280, then 25334, 25405 and 25501, and 25501 plus 36 plus one
 * gives 25538. This entry's 31 bytes then end at 25568, just before settings_title at 25570.
 */
val Res.string.settings_server: StringResource by lazy {
      StringResource("string:settings_server", "settings_server", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25538, 31)
      ))
    }

val Res.string.settings_server_actions: StringResource by lazy {
      StringResource("string:settings_server_actions", "settings_server_actions", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25228, 51)
      ))
    }

val Res.string.settings_server_no_answer: StringResource by lazy {
      StringResource("string:settings_server_no_answer", "settings_server_no_answer", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25280, 53)
      ))
    }

val Res.string.settings_server_not_proven: StringResource by lazy {
      StringResource("string:settings_server_not_proven", "settings_server_not_proven", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25334, 70)
      ))
    }

val Res.string.settings_server_waiting: StringResource by lazy {
      StringResource("string:settings_server_waiting", "settings_server_waiting", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25405, 95)
      ))
    }

val Res.string.settings_servers: StringResource by lazy {
      StringResource("string:settings_servers", "settings_servers", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25501, 36)
      ))
    }

val Res.string.settings_title: StringResource by lazy {
      StringResource("string:settings_title", "settings_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25570, 34)
      ))
    }

val Res.string.settings_version: StringResource by lazy {
      StringResource("string:settings_version", "settings_version", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25605, 40)
      ))
    }

val Res.string.signin_checking: StringResource by lazy {
      StringResource("string:signin_checking", "signin_checking", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25646, 55)
      ))
    }

val Res.string.signin_confirmed: StringResource by lazy {
      StringResource("string:signin_confirmed", "signin_confirmed", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25702, 80)
      ))
    }

val Res.string.signin_continue: StringResource by lazy {
      StringResource("string:signin_continue", "signin_continue", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25783, 35)
      ))
    }

val Res.string.signin_decline_text: StringResource by lazy {
      StringResource("string:signin_decline_text", "signin_decline_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25819, 111)
      ))
    }

val Res.string.signin_decline_title: StringResource by lazy {
      StringResource("string:signin_decline_title", "signin_decline_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25931, 40)
      ))
    }

val Res.string.signin_declined: StringResource by lazy {
      StringResource("string:signin_declined", "signin_declined", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25972, 79)
      ))
    }

val Res.string.signin_no: StringResource by lazy {
      StringResource("string:signin_no", "signin_no", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26052, 41)
      ))
    }

val Res.string.signin_number_field: StringResource by lazy {
      StringResource("string:signin_number_field", "signin_number_field", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26094, 43)
      ))
    }

val Res.string.signin_over: StringResource by lazy {
      StringResource("string:signin_over", "signin_over", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26138, 83)
      ))
    }

val Res.string.signin_read: StringResource by lazy {
      StringResource("string:signin_read", "signin_read", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26222, 163)
      ))
    }

val Res.string.signin_scroll: StringResource by lazy {
      StringResource("string:signin_scroll", "signin_scroll", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26386, 61)
      ))
    }

/**
 * signin_time_left and the time_left entry near the end are separate keys with separate ranges:
 * 26448 for 44 bytes and 27747 for 29 bytes. Changing one leaves the other untouched.
 */
val Res.string.signin_time_left: StringResource by lazy {
      StringResource("string:signin_time_left", "signin_time_left", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26448, 44)
      ))
    }

val Res.string.signin_title: StringResource by lazy {
      StringResource("string:signin_title", "signin_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26493, 32)
      ))
    }

val Res.string.signin_type_number: StringResource by lazy {
      StringResource("string:signin_type_number", "signin_type_number", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26526, 78)
      ))
    }

val Res.string.signin_wrong_number: StringResource by lazy {
      StringResource("string:signin_wrong_number", "signin_wrong_number", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26605, 139)
      ))
    }

val Res.string.signin_yes: StringResource by lazy {
      StringResource("string:signin_yes", "signin_yes", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26745, 38)
      ))
    }

val Res.string.start_manual: StringResource by lazy {
      StringResource("string:start_manual", "start_manual", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26784, 48)
      ))
    }

val Res.string.start_open_pairing: StringResource by lazy {
      StringResource("string:start_open_pairing", "start_open_pairing", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26833, 50)
      ))
    }

val Res.string.start_scan: StringResource by lazy {
      StringResource("string:start_scan", "start_scan", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26884, 38)
      ))
    }

/**
 * At 246 bytes, start_text covers 26923 to 27168, and start_title follows at 27170.
 */
val Res.string.start_text: StringResource by lazy {
      StringResource("string:start_text", "start_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26923, 246)
      ))
    }

val Res.string.start_title: StringResource by lazy {
      StringResource("string:start_title", "start_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27170, 39)
      ))
    }

/**
 * The switch entries chain with the one-byte spacing. 27210 plus 34 plus one gives 27245 for
 * switch_decline_text, then 27317, 27366 and 27446 for switch_on, whose 53 bytes lead to
 * switch_read at 27500.
 */
val Res.string.switch_confirm: StringResource by lazy {
      StringResource("string:switch_confirm", "switch_confirm", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27210, 34)
      ))
    }

val Res.string.switch_decline_text: StringResource by lazy {
      StringResource("string:switch_decline_text", "switch_decline_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27245, 71)
      ))
    }

val Res.string.switch_decline_title: StringResource by lazy {
      StringResource("string:switch_decline_title", "switch_decline_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27317, 48)
      ))
    }

val Res.string.switch_declined: StringResource by lazy {
      StringResource("string:switch_declined", "switch_declined", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27366, 79)
      ))
    }

val Res.string.switch_on: StringResource by lazy {
      StringResource("string:switch_on", "switch_on", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27446, 53)
      ))
    }

val Res.string.switch_read: StringResource by lazy {
      StringResource("string:switch_read", "switch_read", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27500, 123)
      ))
    }

val Res.string.switch_scroll: StringResource by lazy {
      StringResource("string:switch_scroll", "switch_scroll", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27624, 61)
      ))
    }

val Res.string.switch_title: StringResource by lazy {
      StringResource("string:switch_title", "switch_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27686, 60)
      ))
    }

val Res.string.time_left: StringResource by lazy {
      StringResource("string:time_left", "time_left", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27747, 29)
      ))
    }

/**
 * This is the highest range here, bytes 27777 to 27829. For it to be read in full, the .cvr file
 * must hold at least 27830 bytes.
 */
val Res.string.waiting_ask_again: StringResource by lazy {
      StringResource("string:waiting_ask_again", "waiting_ask_again", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27777, 53)
      ))
    }

/**
 * Fills the caller's map with one entry for each of the 100 properties above. Each entry is keyed
 * by the plain key its StringResource carries as its second argument. Reading each property forces
 * its lazy initializer, so after one call every handle in this file exists. The
 * InternalResourceApi marker means a caller must opt in to that annotation before calling this
 * function.
 */
@InternalResourceApi
internal fun _collectCommonMainString2Resources(map: MutableMap<String, StringResource>) {
  // put replaces any value already stored under the same key, so a map that already holds
  // request_decline_text gets this handle instead. The 100 keys in this function are all distinct,
  // so none of its own entries overwrite each other.
  map.put("request_decline_text", Res.string.request_decline_text)
  map.put("request_decline_title", Res.string.request_decline_title)
  map.put("request_declined", Res.string.request_declined)
  map.put("request_end", Res.string.request_end)
  map.put("request_expired", Res.string.request_expired)
  map.put("request_keep", Res.string.request_keep)
  map.put("request_loading", Res.string.request_loading)
  map.put("request_not_verified", Res.string.request_not_verified)
  map.put("request_open_again", Res.string.request_open_again)
  map.put("request_read", Res.string.request_read)
  map.put("request_scroll", Res.string.request_scroll)
  map.put("request_signing", Res.string.request_signing)
  map.put("request_title", Res.string.request_title)
  map.put("request_within", Res.string.request_within)
  map.put("save", Res.string.save)
  map.put("scan_allow", Res.string.scan_allow)
  map.put("scan_camera_failed", Res.string.scan_camera_failed)
  map.put("scan_denied", Res.string.scan_denied)
  map.put("scan_not_a_code", Res.string.scan_not_a_code)
  map.put("scan_point", Res.string.scan_point)
  map.put("scan_title", Res.string.scan_title)
  map.put("scan_why_camera", Res.string.scan_why_camera)
  map.put("sent_confirm", Res.string.sent_confirm)
  map.put("sent_confirmed", Res.string.sent_confirmed)
  map.put("sent_decline_text", Res.string.sent_decline_text)
  map.put("sent_decline_title", Res.string.sent_decline_title)
  map.put("sent_declined", Res.string.sent_declined)
  map.put("sent_read", Res.string.sent_read)
  map.put("sent_scroll", Res.string.sent_scroll)
  map.put("sent_title", Res.string.sent_title)
  map.put("server_colour", Res.string.server_colour)
  map.put("server_rename", Res.string.server_rename)
  map.put("settings_about", Res.string.settings_about)
  map.put("settings_account", Res.string.settings_account)
  map.put("settings_account_unknown", Res.string.settings_account_unknown)
  map.put("settings_add", Res.string.settings_add)
  map.put("settings_appearance", Res.string.settings_appearance)
  map.put("settings_appearance_row", Res.string.settings_appearance_row)
  map.put("settings_check", Res.string.settings_check)
  map.put("settings_check_row", Res.string.settings_check_row)
  map.put("settings_check_text", Res.string.settings_check_text)
  map.put("settings_device_check", Res.string.settings_device_check)
  map.put("settings_fingerprint", Res.string.settings_fingerprint)
  map.put("settings_forget", Res.string.settings_forget)
  map.put("settings_forget_confirm", Res.string.settings_forget_confirm)
  map.put("settings_forget_text", Res.string.settings_forget_text)
  map.put("settings_forget_title", Res.string.settings_forget_title)
  map.put("settings_grade", Res.string.settings_grade)
  map.put("settings_host", Res.string.settings_host)
  map.put("settings_licences", Res.string.settings_licences)
  map.put("settings_notifications", Res.string.settings_notifications)
  map.put("settings_notifications_allowed", Res.string.settings_notifications_allowed)
  map.put("settings_notifications_blocked", Res.string.settings_notifications_blocked)
  map.put("settings_notifications_row", Res.string.settings_notifications_row)
  map.put("settings_org", Res.string.settings_org)
  map.put("settings_pairing", Res.string.settings_pairing)
  map.put("settings_pairing_open", Res.string.settings_pairing_open)
  map.put("settings_phone", Res.string.settings_phone)
  map.put("settings_phone_name", Res.string.settings_phone_name)
  map.put("settings_quick", Res.string.settings_quick)
  map.put("settings_quick_text", Res.string.settings_quick_text)
  map.put("settings_server", Res.string.settings_server)
  map.put("settings_server_actions", Res.string.settings_server_actions)
  map.put("settings_server_no_answer", Res.string.settings_server_no_answer)
  map.put("settings_server_not_proven", Res.string.settings_server_not_proven)
  map.put("settings_server_waiting", Res.string.settings_server_waiting)
  map.put("settings_servers", Res.string.settings_servers)
  map.put("settings_title", Res.string.settings_title)
  map.put("settings_version", Res.string.settings_version)
  map.put("signin_checking", Res.string.signin_checking)
  map.put("signin_confirmed", Res.string.signin_confirmed)
  map.put("signin_continue", Res.string.signin_continue)
  map.put("signin_decline_text", Res.string.signin_decline_text)
  map.put("signin_decline_title", Res.string.signin_decline_title)
  map.put("signin_declined", Res.string.signin_declined)
  map.put("signin_no", Res.string.signin_no)
  map.put("signin_number_field", Res.string.signin_number_field)
  map.put("signin_over", Res.string.signin_over)
  map.put("signin_read", Res.string.signin_read)
  map.put("signin_scroll", Res.string.signin_scroll)
  map.put("signin_time_left", Res.string.signin_time_left)
  map.put("signin_title", Res.string.signin_title)
  map.put("signin_type_number", Res.string.signin_type_number)
  map.put("signin_wrong_number", Res.string.signin_wrong_number)
  map.put("signin_yes", Res.string.signin_yes)
  map.put("start_manual", Res.string.start_manual)
  map.put("start_open_pairing", Res.string.start_open_pairing)
  map.put("start_scan", Res.string.start_scan)
  map.put("start_text", Res.string.start_text)
  map.put("start_title", Res.string.start_title)
  map.put("switch_confirm", Res.string.switch_confirm)
  map.put("switch_decline_text", Res.string.switch_decline_text)
  map.put("switch_decline_title", Res.string.switch_decline_title)
  map.put("switch_declined", Res.string.switch_declined)
  map.put("switch_on", Res.string.switch_on)
  map.put("switch_read", Res.string.switch_read)
  map.put("switch_scroll", Res.string.switch_scroll)
  map.put("switch_title", Res.string.switch_title)
  map.put("time_left", Res.string.time_left)
  // This is the last put. The keys here run in the same order as the property declarations. A new
  // property needs both its declaration and a matching put here; otherwise the map lacks it, even
  // though the property still works when read directly.
  map.put("waiting_ask_again", Res.string.waiting_ask_again)
}
