package com.galteno.app.android

import com.galteno.app.core.ServerEntry

/**
 * The outcome of reading the saved server list:
 *
 *  - [Read]        — the file is there and is a list (possibly empty).
 *  - [NoFile]      — nothing has been saved here yet.
 *  - [Unreadable]  — there is a file but it will not read back.
 */
sealed interface StoredList {
    /**
     * An empty servers list is a saved, empty list, not NoFile; callers must keep the two apart.
     */
    data class Read(val servers: List<ServerEntry>) : StoredList
    data object NoFile : StoredList
    data object Unreadable : StoredList
}
