/*
 * Lists the four ends a quick action can reach; only Done and Open carry server and request ids.
 */
package com.galteno.app.android

sealed interface QuickOutcome {

    data class Done(val serverId: String, val requestId: String) : QuickOutcome

    data class Open(val serverId: String, val requestId: String, val note: QuickNote) : QuickOutcome

    data object Ignored : QuickOutcome

    data object Gone : QuickOutcome
}
