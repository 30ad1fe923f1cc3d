/*
 * Declares a set of string resources as extension properties on `Res.string`, each built lazily as
 * a `StringResource` that maps a key to one entry in a single `.cvr` file under `MD`. Each entry
 * has one `ResourceItem` with an empty qualifier set, a file path, and a position and length in
 * that file. `_collectCommonMainString3Resources` then puts every property into a caller's map
 * under its plain key, so the strings can be looked up by name instead of by property.
 */
package com.galteno.app.android

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Prefix for every file path below; each `ResourceItem` joins it with
 * `values/strings.commonMain.cvr`, so changing it moves all seventeen entries at once.
 */
private const val MD: String = "composeResources/com.galteno.app.android/"

/**
 * The opt-in is needed because the `StringResource` and `ResourceItem` constructors are marked as
 * internal API of the Compose resources library. `by lazy` builds the object on first access and
 * returns that same instance afterwards; Kotlin's default `lazy` is synchronized, so concurrent
 * first reads still create only one.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.waiting_cancel: StringResource by lazy {
      // The empty first `setOf()` means the item has no qualifiers, so it is the only variant for
      // every locale or configuration. The two numbers give the position and length within the
      // file. Ranges sit back to back with one position between them: 27831 + 42 = 27873, and the
      // next entry starts at 27874.
      StringResource("string:waiting_cancel", "waiting_cancel", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27831, 42),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.waiting_forget: StringResource by lazy {
      StringResource("string:waiting_forget", "waiting_forget", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27874, 50),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.waiting_left: StringResource by lazy {
      StringResource("string:waiting_left", "waiting_left", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27925, 40),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.waiting_overdue: StringResource by lazy {
      StringResource("string:waiting_overdue", "waiting_overdue", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27966, 271),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.waiting_phone: StringResource by lazy {
      StringResource("string:waiting_phone", "waiting_phone", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28238, 45),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.waiting_server: StringResource by lazy {
      StringResource("string:waiting_server", "waiting_server", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28284, 38),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.waiting_text: StringResource by lazy {
      StringResource("string:waiting_text", "waiting_text", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28323, 112),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.waiting_title: StringResource by lazy {
      StringResource("string:waiting_title", "waiting_title", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28436, 41),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.waiting_unreached: StringResource by lazy {
      StringResource("string:waiting_unreached", "waiting_unreached", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28478, 93),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.word_check: StringResource by lazy {
      StringResource("string:word_check", "word_check", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28618, 38),
      ))
    }

/**
 * In the file this range comes before `word_check`'s, even though the code lists it after. 28572 +
 * 45 = 28617, and `word_check` starts at 28618. The ranges follow file order, not the order of
 * declarations here.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.word_checking: StringResource by lazy {
      StringResource("string:word_checking", "word_checking", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28572, 45),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.word_field: StringResource by lazy {
      StringResource("string:word_field", "word_field", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28657, 50),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.word_no_mail: StringResource by lazy {
      StringResource("string:word_no_mail", "word_no_mail", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28708, 88),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.word_only_here: StringResource by lazy {
      StringResource("string:word_only_here", "word_only_here", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28797, 94),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.word_sent: StringResource by lazy {
      StringResource("string:word_sent", "word_sent", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28892, 81),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.word_title: StringResource by lazy {
      StringResource("string:word_title", "word_title", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28974, 54),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.word_wrong: StringResource by lazy {
      StringResource("string:word_wrong", "word_wrong", setOf(
          ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29029, 94),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainString3Resources(map: MutableMap<String, StringResource>) {
  // `put` replaces any value already stored under the same key. If another collector registers one
  // of these keys, whichever runs last wins. Each key string matches the second argument of its
  // `StringResource`.
  map.put("waiting_cancel", Res.string.waiting_cancel)
  map.put("waiting_forget", Res.string.waiting_forget)
  map.put("waiting_left", Res.string.waiting_left)
  map.put("waiting_overdue", Res.string.waiting_overdue)
  map.put("waiting_phone", Res.string.waiting_phone)
  map.put("waiting_server", Res.string.waiting_server)
  map.put("waiting_text", Res.string.waiting_text)
  map.put("waiting_title", Res.string.waiting_title)
  map.put("waiting_unreached", Res.string.waiting_unreached)
  map.put("word_check", Res.string.word_check)
  map.put("word_checking", Res.string.word_checking)
  map.put("word_field", Res.string.word_field)
  map.put("word_no_mail", Res.string.word_no_mail)
  map.put("word_only_here", Res.string.word_only_here)
  map.put("word_sent", Res.string.word_sent)
  map.put("word_title", Res.string.word_title)
  map.put("word_wrong", Res.string.word_wrong)
}
