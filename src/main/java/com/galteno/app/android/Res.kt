/*
 * Prefixes a path with this app's composeResources folder and passes it to the Compose resource
 * calls for its bytes or its URI.
 */
package com.galteno.app.android

object Res {
    object drawable
    object string
    object plurals
    object array
    object font

    suspend fun readBytes(path: String): ByteArray = org.jetbrains.compose.resources.readResourceBytes("composeResources/com.galteno.app.android/$path")

    fun getUri(path: String): String = org.jetbrains.compose.resources.getResourceUri("composeResources/com.galteno.app.android/$path")
}
