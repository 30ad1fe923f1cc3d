package com.galteno.app.android

import com.galteno.app.core.ApprovalFailure
import com.galteno.app.core.ApprovalFlow
import com.galteno.app.core.CheckedStatement
import com.galteno.app.core.Clock
import com.galteno.app.core.NoticeProjection
import com.galteno.app.core.PhoneApi
import com.galteno.app.core.Prompt
import com.galteno.app.core.ServerEntry
import com.galteno.app.core.Servers

/**
 * Aprueba o descarta una petición desde la notificación, en el terminal.
 *
 * Del aviso solo se usa la *invitación*: el id del servidor y de la petición, y
 * las líneas que se mostraron. El texto a aprobar sale *siempre* del original,
 * que `ApprovalFlow.openQuick` vuelve a pedir justo antes; lo mostrado solo se
 * compara con él.
 *
 * La cuenta que se anuncia se lee de la tienda *en vivo* al componer la
 * confirmación.
 */
class QuickApproval(
    private val storage: ServerStorage,
    private val vaults: KeyVaults,
    private val apiFor: (baseUrl: String, org: String) -> PhoneApi,
    private val clock: Clock,
    private val settings: AppSettings,
    /** Avisa de cada paso. Por defecto, no hace nada. */
    private val step: (QuickStep) -> Unit = {},
    /**
     * Si la app está delante. Se pasa a la confirmación y, tras ella, decide
     * entre `CANCELLED` y `NOT_IN_FRONT`.
     */
    private val inFront: () -> Boolean = { true },
    /** Espera hasta que la app esté delante. Por defecto, una sola mirada a [inFront]. */
    private val awaitFront: suspend () -> Boolean = { inFront() },
) {
    /** La entrada en vivo y la cuenta que se anuncia de ella. */
    private fun accountNow(e: ServerEntry): Pair<ServerEntry, String?> {
        // An unreadable store counts as an empty list, and then the entry passed in is used
        // unchanged.
        val all = (storage.load() as? StoredList.Read)?.servers ?: emptyList()
        val now = all.firstOrNull { it.id == e.id } ?: e
        return now to Servers.accountToTell(all, now) { m ->
            vaults.of(m.id).load().keys?.let { Servers.markOf(m, it) }
        }
    }

    // ---- encontrar el servidor, tejer su API y su flujo ---------------------

    private class Found(val entry: ServerEntry, val flow: ApprovalFlow)

    /** El servidor emparejado con ese id y su flujo, o null si no lo hay o no tiene claves. */
    private fun find(serverId: String): Found? {
        val all = (storage.load() as? StoredList.Read)?.servers ?: emptyList()
        /**
         * Only a PAIRED entry qualifies. A missing or unpaired server yields null, which callers
         * report as Gone.
         */
        val entry = all.firstOrNull { it.id == serverId && it.state == ServerEntry.State.PAIRED }
            ?: return null
        val keys = vaults.of(entry.id).load().keys ?: return null
        val flow = ApprovalFlow(
            api = apiFor(entry.record.baseUrl, entry.record.org),
            record = entry.record,
            keys = keys,
            clock = clock,
            onSession = { proved ->
                // Apuntar el nombre de la cuenta; un fallo aquí no corta el flujo.
                runCatching { storage.learnAccount(entry.id, proved.yourName) }
            },
        )
        return Found(entry, flow)
    }

    // ---- aprobar -------------------------------------------------------------

    /**
     * Vuelve a abrir el original, comprueba que lo mostrado encaja con él, pide
     * confirmación y, si la app está delante, aprueba. Si algo no sale, deja la
     * petición ABIERTA con su motivo.
     */
    suspend fun allow(serverId: String, requestId: String, shown: List<String>): QuickOutcome {
        /** Deja la petición abierta, *nombrando por qué*. */
        fun open(note: QuickNote) = QuickOutcome.Open(serverId, requestId, note)

        // The server is looked up before the setting is checked, so an unknown server is reported
        // Gone even when quick approval is off.
        val found = find(serverId) ?: return QuickOutcome.Gone
        // Con el ajuste apagado no se aprueba desde aquí.
        if (!settings.quickApprove) return open(QuickNote.SETTING_OFF)

        step(QuickStep.CHECKING)
        // The original is fetched again here. Only its statement is ever approved; the shown lines
        // are only compared with it.
        val opened = found.flow.openQuick(requestId)
        val offered = when (opened) {
            is ApprovalFlow.State.Showing -> opened.statement
            is ApprovalFlow.State.Refused -> return open(QuickNote.OTHER_WORDS)
            is ApprovalFlow.State.Failed ->
                return open(
                    if (opened.why == ApprovalFailure.NOT_QUICK) QuickNote.NOT_QUICK else QuickNote.NOT_DONE,
                )
            else -> return open(QuickNote.NOT_DONE)
        }

        // Lo mostrado tiene que ser el principio exacto del original; si no, se retira.
        if (!shownMatches(offered, shown)) {
            // The statement that openQuick opened is dismissed before the request is left open.
            found.flow.dismiss()
            return open(QuickNote.OTHER_WORDS)
        }

        // La cuenta se lee de la tienda en VIVO, por si cambió mientras tanto.
        val (liveEntry, account) = accountNow(found.entry)
        // The same title serves as both the prompt's title and its server label.
        val label = NoticeProjection.title(liveEntry, account)
        val prompt = Prompt(
            title = label,
            subtitle = offered.shownLines.first(),
            server = label,
            description = offered.shownLines.drop(1).joinToString("\n"),
            inFront = inFront,
        )
        step(QuickStep.CONFIRMING)
        // Se espera a que la app esté delante; si no llega, se retira.
        if (!awaitFront()) {
            // As on a mismatch, the opened statement is dismissed before the request is left open.
            found.flow.dismiss()
            return open(QuickNote.NOT_IN_FRONT)
        }
        // Showing after approve means nothing was approved. inFront is asked again afterwards to
        // tell a cancel from losing the front.
        return when (found.flow.approve(offered, prompt)) {
            is ApprovalFlow.State.Approved -> QuickOutcome.Done(serverId, requestId)
            // Sigue mostrándose: se canceló, o la app dejó de estar delante.
            is ApprovalFlow.State.Showing ->
                open(
                    if (inFront()) QuickNote.CANCELLED else QuickNote.NOT_IN_FRONT,
                )
            else -> open(QuickNote.NOT_DONE)
        }
    }

    // ---- descartar -----------------------------------------------------------

    suspend fun decline(serverId: String, requestId: String): QuickOutcome {
        // Unlike allow, declining does not depend on the quick-approval setting.
        val found = find(serverId) ?: return QuickOutcome.Gone
        step(QuickStep.DECLINING)
        val dismissed = found.flow.decline(requestId)
        return if (dismissed is ApprovalFlow.State.Declined) {
            QuickOutcome.Done(serverId, requestId)
        } else {
            // No se descartó: queda abierta.
            QuickOutcome.Open(serverId, requestId, QuickNote.DECLINE_FAILED)
        }
    }

    companion object {
        const val FRONT_MILLIS = 1500L

        /** Principio que debe tener la línea que sigue a lo mostrado, si queda alguna. */
        const val SENDS = "for "

        /**
         * Lo mostrado tiene que ser el PREFIJO exacto de lo escrito, de como mucho
         * seis líneas, todas dibujadas enteras.
         */
        fun shownMatches(statement: CheckedStatement, shown: List<String>): Boolean {
            // Suppose the written lines are ["a","b","for x"]. Shown ["a","b"] matches. Shown
            // ["a"] fails because "b" does not start with SENDS. Shown ["b"] fails because it is
            // not a prefix.
            val allWritten = statement.lines
            // Vacío = no se mostró ninguna línea: no es un acuerdo.
            if (shown.isEmpty() || allWritten.size < shown.size) return false
            // More than six shown lines are refused even when they match the written ones.
            if (shown.size > NoticeProjection.MAX_LINES) return false
            // One shown line that fails NoticeProjection.drawnWhole rejects the whole list.
            if (!shown.all(NoticeProjection::drawnWhole)) return false
            if (allWritten.subList(0, shown.size) != shown) return false
            // Lo que queda fuera, si lo hay, tiene que empezar por SENDS.
            val rest = allWritten.drop(shown.size)
            return rest.isEmpty() || rest.first().startsWith(SENDS)
        }
    }
}
