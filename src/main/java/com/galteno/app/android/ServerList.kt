package com.galteno.app.android

import com.galteno.app.core.PairingFailure
import com.galteno.app.core.PhoneProtocol
import com.galteno.app.core.ServerColours
import com.galteno.app.core.ServerEntry
import com.galteno.app.core.Servers

/**
 * The phone's servers as last read by [load] from [storage], kept in [entries].
 *
 * [put] and [remove] fail while the file was last found unreadable, so that a file that could
 * not be read is never overwritten. [replace] reports `false` instead of failing.
 *
 * @property storage Where the list is stored.
 */
class ServerList(
    private val storage: ServerStorage,
) {
    /** The entries in the file's order. */
    @Volatile
    var entries: List<ServerEntry> = emptyList()
        private set

    /** Whether the last look at the file found it there but unreadable. [put] and [remove] fail
     * while this holds; [load] picks up whatever the next read finds. */
    @Volatile
    var unreadable = false
        private set

    /** Passed to [Servers] when the account of an entry is marked or told; marks nothing by default. */
    @Volatile
    var mark: (ServerEntry) -> String? = { _ -> null }

    /** Reads the file into [entries]; an unreadable or missing file leaves [entries] empty. */
    fun load(): StoredList = synchronized(this) {
        val state = storage.load()
        // A missing file and an unreadable one both leave nothing held; only the unreadable one
        // blocks the writes below.
        entries = (state as? StoredList.Read)?.servers ?: emptyList()
        unreadable = state is StoredList.Unreadable
        state
    }

    /** The entry under [id] in what the process holds, never the file; `null` if there is none. */
    fun get(id: String) = entries.firstOrNull { it.id == id }

    /** The entry under [id] in what the file says now, not what the process last read of it. */
    fun stored(id: String) =
        (storage.load() as? StoredList.Read)?.servers?.firstOrNull { it.id == id }

    /**
     * Replaces or appends. [entry] is what is asked for, not necessarily what the file will hold.
     */
    fun put(entry: ServerEntry) = synchronized(this) {
        check(!unreadable) { UNREADABLE }
        // Taken from the held list before the file is read, so an entry that leaves the account as
        // the process last saw it can be told from one that changes it.
        val held = entries.firstOrNull { it.id == entry.id }?.account
        val updated = storage.modify { current ->
            // If [entry] carries the account the process held, the file's account is kept, so
            // that an account learned in the meantime is not undone.
            val inFile = current.firstOrNull { it.id == entry.id }
            val settled =
                if (inFile == null || entry.account != held) entry
                else entry.with(account = inFile.account)
            if (inFile == null) current + settled
            else current.map { if (it.id == entry.id) settled else it }
        } ?: throw IllegalStateException(UNREADABLE)
        // Holds the whole list as written, so changes made to the file since the last [load] are
        // picked up too.
        entries = updated
    }

    /** Puts [entry] only if an entry with its id is already listed; says whether it did. */
    fun replace(entry: ServerEntry) = synchronized(this) {
        // Checks [unreadable] first, so the answer is `false` rather than the failure [put] would
        // raise. The lock is re-entrant, so the nested [put] does not block.
        if (unreadable || entries.none { it.id == entry.id }) false
        else { put(entry); true }
    }

    fun remove(id: String) = synchronized(this) {
        check(!unreadable) { UNREADABLE }
        // An id found only in the file, not in what the process holds, is left alone and nothing
        // is written.
        if (entries.any { it.id == id }) {
            entries = storage.modify { current -> current.filterNot { it.id == id } }
                ?: throw IllegalStateException(UNREADABLE)
        }
    }

    /**
     * An unreadable file outranks whatever [Servers.refusal] would make of the then empty
     * [entries].
     */
    fun refusal() = if (unreadable) PairingFailure.LIST_UNREADABLE else Servers.refusal(entries)

    /**
     * Sets the account of the entry under [id]. Returns the entry as written, or `null` if there
     * is no such entry, the file is unreadable, [account] is not valid or already the one held.
     */
    fun setAccount(id: String, account: String) = synchronized(this) {
        val current = get(id) ?: return@synchronized null
        if (unreadable || !PhoneProtocol.isValidAccount(account) || current.account == account)
            return@synchronized null
        // Its account differs from the one held, so [put] writes it rather than keeping the
        // file's.
        current.with(account = account).also { put(it) }
    }

    /** Why no server may be added now, or `null` if one may; at most 8 are listed. */
    fun refusalToAdd() =
        if (unreadable) PairingFailure.LIST_UNREADABLE
        else if (entries.size >= Servers.MAX) PairingFailure.TOO_MANY
        else null

    /** What [e] is tagged by: its label, colour and the account worth telling of. */
    fun tagOf(e: ServerEntry) =
        ServerTag(e.id, e.label, e.colour, Servers.accountToTell(entries, e, mark))

    /** The account under which [e] is listed, as marked among the held entries. */
    fun accountOf(e: ServerEntry) = Servers.accountMarked(entries, e, mark)

    /** The first colour not worn by another server than the one under [except]. */
    fun freeColour(except: String? = null) =
        ServerColours.firstUnused(entries.filter { it.id != except }.map { it.colour })
}

private const val UNREADABLE = "the list's file could not be read; it is not overwritten"
