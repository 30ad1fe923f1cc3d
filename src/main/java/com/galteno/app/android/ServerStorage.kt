package com.galteno.app.android

import com.galteno.app.core.PhoneProtocol
import com.galteno.app.core.ServerEntry

/**
 * Where the phone's server list is stored.
 */
interface ServerStorage {
    /** Reads the list as the file holds it now. */
    fun load(): StoredList

    /** Writes [servers] as the whole list. */
    fun save(servers: List<ServerEntry>)

    /**
     * Changes the entry with [id] by whatever [change] gives back, atomically and from the list
     * as the file holds it now. Returns the entry as written, or `null` if nothing is with [id],
     * the file cannot be read, or [change] declines.
     */
    fun update(id: String, change: (ServerEntry) -> ServerEntry?): ServerEntry? = synchronized(this) {
        // A missing file gives `null` here, unlike [modify], which treats it as an empty list.
        val current = (load() as? StoredList.Read)?.servers ?: return null
        current.firstOrNull { it.id == id } ?: return null
        val updated = change(current.first { it.id == id }) ?: return null
        save(current.map { if (it.id == id) updated else it })
        return updated
    }

    /**
     * Writes what [change] gives back over the list, atomically and from the list as the file
     * holds it now; a missing file counts as an empty list. Returns the list as written, or
     * `null` if the file cannot be read or [change] declines, writing nothing.
     */
    fun modify(change: (List<ServerEntry>) -> List<ServerEntry>?): List<ServerEntry>? = synchronized(this) {
        // The lock is this instance, so the read and the write stay together only against calls on
        // the same object.
        val servers = when (val state = load()) {
            is StoredList.Read -> state.servers
            StoredList.NoFile -> emptyList()
            // Returns before [change] runs, so a file that could not be read is never written
            // over.
            StoredList.Unreadable -> return null
        }
        // When [change] declines, the file is left untouched.
        val updated = change(servers) ?: return null
        save(updated)
        return updated
    }

    /**
     * Sets the account of the entry with [id] to [name], if [name] is a valid account and not
     * the one already held, like [update]. Returns the entry as written, or `null` otherwise.
     */
    fun learnAccount(id: String, name: String) = update(id) { current ->
        if (PhoneProtocol.isValidAccount(name) && current.account != name) current.with(account = name) else null
    }
}
