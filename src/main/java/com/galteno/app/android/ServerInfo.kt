/*
 * Immutable value for one server tag; account, grade and pcKey may be null, and every flag
 * defaults to false.
 */
package com.galteno.app.android

data class ServerInfo(
    val tag: ServerTag,
    val host: String,
    val org: String,
    val account: String?,
    val phoneName: String,
    val fingerprint: String,
    val details: Boolean = false,
    val showDetails: Boolean = false,
    val grade: String? = null,
    val pcKey: String? = null,
    val paired: Boolean = false,
)
