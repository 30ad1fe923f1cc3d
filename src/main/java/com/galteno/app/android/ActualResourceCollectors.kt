/*
 * Builds lazily computed maps from resource names to Compose resource handles. Only the string map
 * gets entries, from four collector calls that write into one mutable map on first access. The
 * drawable, string-array, plural and font maps stay empty.
 */
package com.galteno.app.android

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy { mutableMapOf() }

internal val Res.allStringResources: Map<String, StringResource> by lazy {
    // The collectors run once, on the first read, in this order.
    mutableMapOf<String, StringResource>().also { map ->
        _collectCommonMainString0Resources(map)
        _collectCommonMainString1Resources(map)
        _collectCommonMainString2Resources(map)
        _collectCommonMainString3Resources(map)
    }
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf() }

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { mutableMapOf() }

internal val Res.allFontResources: Map<String, FontResource> by lazy { mutableMapOf() }
