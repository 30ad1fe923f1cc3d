package com.galteno.app.android

import android.content.Context

import com.galteno.app.core.ServerEntry
import com.galteno.app.core.Servers

import java.io.File

/**
 * Where the app keeps its files: all of them in `noBackupFilesDir`, so
 * they are left out of backups.
 */
object AppFiles {
    /** The server list. */
    fun servers(context: Context): FileServerStorage =
        FileServerStorage(File(context.noBackupFilesDir, SERVERS))

    /** The app's settings. */
    fun settings(context: Context): AppSettings =
        FileAppSettings(File(context.noBackupFilesDir, SETTINGS))

    /** One pairing's pending push token, in a file of its own keyed by the
     *  server's [id]. */
    fun pending(context: Context, id: String): PendingPushToken {
        // The id becomes part of a file name, so it must pass Servers.isId; otherwise this throws.
        require(Servers.isId(id)) { "a server's id" }
        // Each server has its own file, push-pending.<id>, beside pairings.json.
        return FilePendingPushToken(File(context.noBackupFilesDir, "$PENDING.$id"))
    }

    /**
     * The pending push token of every stored server, read from the server
     * list; empty when the list cannot be read.
     */
    fun pendingOfEveryServer(context: Context): List<PendingPushToken> =
        (servers(context).load() as? StoredList.Read)?.servers
            ?.map { pending(context, it.id) }
            .orEmpty()

    const val SERVERS = "pairings.json"
    /**
     * Changing these names would leave files already written under the old names unread.
     */
    private const val SETTINGS = "notification-approve-off"
    private const val PENDING = "push-pending"
}
