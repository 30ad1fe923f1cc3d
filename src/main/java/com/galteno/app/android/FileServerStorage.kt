package com.galteno.app.android

import android.util.AtomicFile
import com.galteno.app.core.ServerEntry
import com.galteno.app.core.Servers
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * The server list's store, as a file written through AtomicFile, which keeps a ".bak" copy of the
 * previous contents while a write is unfinished.
 *
 * Every read and write takes one lock shared by all instances in the process, so the read and the
 * write of [update] and [modify] happen as one step.
 */
class FileServerStorage(private val file: File) : ServerStorage {
  private val atomic = AtomicFile(file)

  /** Runs after the bytes are written and before the write is committed. */
  @Volatile internal var beforeCommit: () -> Unit = {}

  override fun load(): StoredList = synchronized(LOCK, ::loadLocked)

  private fun loadLocked(): StoredList =
      try {
        Servers.parse(atomic.readFully())?.let(StoredList::Read) ?: StoredList.Unreadable
      } catch (e: FileNotFoundException) {
        // A list file or its backup on disk means a list exists that could not be read. Only when
        // neither exists is it NoFile.
        if (file.exists() || File("${file.path}.bak").exists()) StoredList.Unreadable
        else StoredList.NoFile
      } catch (e: Exception) {
        StoredList.Unreadable
      }

  override fun save(servers: List<ServerEntry>) = synchronized(LOCK) { saveLocked(servers) }

  override fun update(id: String, change: (ServerEntry) -> ServerEntry?): ServerEntry? =
      synchronized(LOCK) {
        // Both a missing and an unreadable list leave the store untouched and return null.
        val loaded = loadLocked() as? StoredList.Read ?: return null
        val servers = loaded.servers

        val before = servers.firstOrNull { it.id == id } ?: return null
        val after = change(before) ?: return null
        // Only entries with the matching id are replaced, and the list order is kept.
        saveLocked(servers.map { if (it.id == id) after else it })
        after
      }

  override fun modify(change: (List<ServerEntry>) -> List<ServerEntry>?): List<ServerEntry>? =
      synchronized(LOCK) {
        val servers =
            when (val loaded = loadLocked()) {
              is StoredList.Read -> loaded.servers
              // With no file yet, the change starts from an empty list.
              StoredList.NoFile -> emptyList()
              // Anything the read could not give out does not change here either.
              StoredList.Unreadable -> return null
            }
        // A null from change leaves the stored list as it is.
        val after = change(servers) ?: return null
        saveLocked(after)
        after
      }

  /**
   * Writes the list through the AtomicFile, then reads it back and throws an IOException unless the
   * file holds exactly the bytes that were written.
   */
  private fun saveLocked(servers: List<ServerEntry>) {
    val bytes = Servers.toBytes(servers)

    val stream = atomic.startWrite()
    try {
      stream.write(bytes)
      // A throw here goes through failWrite, so the previous list stays committed.
      beforeCommit()
      atomic.finishWrite(stream)
    } catch (e: Exception) {
      atomic.failWrite(stream)
      throw e
    }
    // Reading back makes a commit that did not land fail with IOException, even though finishWrite
    // returned.
    val held =
        try {
          atomic.readFully()
        } catch (e: Exception) {
          throw IOException("the list was not committed", e)
        }
    if (!held.contentEquals(bytes)) throw IOException("the list was not committed")
  }

  private companion object {
    /**
     * Held in the companion, so instances over the same file exclude each other, and so do
     * instances over different files.
     */
    val LOCK = Any()
  }
}
