package com.galteno.app.core

import java.util.concurrent.CancellationException

/** The phone's list of servers and its canonical encoding. */
object Servers {
    const val VERSION = 4
    const val VERSION_3 = 3
    const val VERSION_2 = 2

    const val MAX = 8
    const val ID_BYTES = 8

    /**
     * 8 bytes give 16 hex digits.
     */
    fun isId(s: String) = s.length == 16 && Hex.isLowerHex(s)

    /** Drawn from the phone's own randomness. */
    fun newId(random: Randomness): String = Hex.encode(random.bytes(ID_BYTES))

    fun toBytes(servers: List<ServerEntry>): ByteArray {
        require(servers.size <= MAX) { "at most $MAX servers" }
        // Ids must be unique, because other entries are told apart by id.
        require(servers.map { it.id }.toSet().size == servers.size) { "every server has its own id" }
        return bytesOf(servers, VERSION)
    }

    private fun bytesOf(servers: List<ServerEntry>, v: Int) = Canonical.bytes(
        jobj(
            "v" to JInt(v.toLong()),
            "servers" to JArr(servers.map { it.toJson(v) }),
        )
    )

    fun parse(raw: ByteArray): List<ServerEntry>? {
        return try {
        val parsed = Canonical.parse(raw)
        val o = parsed as? JObj
        val items = (o?.get("servers") as? JArr)?.items
        // Only the known versions parse.
        val v = listOf(VERSION, VERSION_3, VERSION_2).firstOrNull { o?.get("v") == JInt(it.toLong()) }
        // The top level must hold exactly "v" and "servers".
        if (o == null || o.fields.keys != setOf("v", "servers") || v == null || items == null) return null
        // The return inside map leaves parse, so one bad entry rejects the whole list.
        val servers = items.map { (it as? JObj)?.let { e -> ServerEntry.parse(e, v) } ?: return null }
        // The bytes must be exactly what writing these entries back gives.
        if (servers.size > MAX
            || servers.map { it.id }.toSet().size != servers.size
            || !bytesOf(servers, v).contentEquals(raw)) null else servers
    } catch (e: Exception) {
        // A cancellation is thrown on, so it is not mistaken for unreadable bytes.
        if (e is CancellationException) throw e
        null
    }
    }

    /**
     * The account to show for [e], only when another entry has the same label; [mark] gives what
     * tells two entries with the same account apart.
     */
    fun accountToTell(
        all: List<ServerEntry>,
        e: ServerEntry,
        mark: (ServerEntry) -> String? = { null },
    ): String? {
        // With no other entry under the same label, no account is shown.
        if (all.none { it.id != e.id && it.label == e.label }) return null
        return accountMarked(all, e, mark)
    }

    fun accountMarked(all: List<ServerEntry>, e: ServerEntry, mark: (ServerEntry) -> String?): String? {
        val a = e.account ?: return null
        val second = all.any { it.id != e.id && it.label == e.label && it.account == a }
        // When no other entry shares both label and account, the bare account is enough.
        if (!second) return a
        val m = mark(e) ?: return a
        // For example, account "a" and mark "m" give "a (m)".
        return "$a ($m)"
    }

    /** The part of this record's fingerprint with the phone's keys before the first ':'. */
    fun markOf(e: ServerEntry, keys: PhoneKeys) =
        e.record.fingerprint(keys.device.publicKey, keys.approval.publicKey).substringBefore(':')

    /** Whether another entry has the same base URL as [e]. */
    fun sharesAddress(all: List<ServerEntry>, e: ServerEntry) =
        all.any { it.id != e.id && it.record.baseUrl == e.record.baseUrl }

    /**
     * The host cut to 24 characters without trailing dots and dashes, or the cut host itself if
     * nothing is left.
     */
    fun defaultLabel(record: PairingRecord): String {
        // For example, "host.example:8443" gives "host.example".
        val host = record.hostAndPort.substringBefore(':')
        // A 30-character host is cut to 24, and then any dots or dashes at the end are removed.
        val clean = host.take(24).trimEnd('.', '-')
        // A host made only of dots and dashes would trim to nothing, and a label cannot be empty.
        return clean.ifEmpty { host.take(24) }
    }

    /** TOO_MANY once the list is full. */
    fun refusal(servers: List<ServerEntry>): PairingFailure? =
        if (servers.size >= MAX) PairingFailure.TOO_MANY else null
}
