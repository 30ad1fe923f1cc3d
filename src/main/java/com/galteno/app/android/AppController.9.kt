package com.galteno.app.android

import com.galteno.app.core.ApprovalFailure
import com.galteno.app.core.PeekEnrolment
import com.galteno.app.core.Prompt
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

class AppController(
    private val vaults: KeyVaults,
    private val words: Words,
    internal val notices: NoticeBoard,
    private val list: ServerList,
) {
    /** The details attempts running per server; enrolling ones are cancelled when the
     *  user leaves that server's page (below). */
    private class DetailsJob(val job: Job, val enrolling: Boolean)
    private val detailsJobs: ConcurrentMap<String, DetailsJob> = ConcurrentHashMap()

    /** Cancels details enrol attempts whose server page is no longer on screen. */
    private fun leftEnrolment(now: Screen?) {
        for ((id, d) in detailsJobs) {
            // Finished jobs and non-enrolling ones are left alone.
            if (!d.enrolling || !d.job.isActive) continue
            val stays =
                (now is Screen.ServerPage && now.info.tag.id == id) ||
                    (now is Screen.Paired && now.serverId == id)
            if (!stays) d.job.cancel()
        }
    }

    /** [Yes] or [No] on the details offer; yes starts an enrol attempt for the paired
     *  server and shows its outcome on the page. */
    fun answerDetailsOffer(yes: Boolean) {
        val p = screen as? Screen.Paired ?: return
        if (p.details != DetailsOffer.ASK) return
        if (!yes) {
            screen = p.copy(details = DetailsOffer.NONE)
            return
        }
        val s = server(p.serverId) ?: return
        // Only one details attempt runs per server at a time.
        if (detailsBusy(s.id)) return
        // BUSY takes the page out of ASK, so a repeated answer stops at the check above.
        screen = p.copy(details = DetailsOffer.BUSY)
        detailsJob(s.id, enrolling = true) {
            val note = enrolDetails(s)
            // If another screen is showing, the note is dropped; key cleanup has already happened
            // inside enrolDetails.
            val now = screen as? Screen.Paired ?: return@detailsJob
            // Only the page of this same server takes the note.
            if (now.serverId == s.id) {
                screen =
                    now.copy(details = DetailsOffer.DONE, detailsNote = note)
            }
        }
    }

    /** One details enrol attempt: the entry is marked enrolled only when the server
     *  reports enrolment; on any other outcome the local peek key is deleted. */
    internal suspend fun enrolDetails(s: PairedServer): DetailsNote {
        val vault = vaults.of(s.id)
        var enrolled = false
        try {
            val can =
                try {
                    s.approvals.can()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return noteOf(e)
                }
            if ("peek" !in can) return DetailsNote.OLDER
            // The server may have been removed while can() ran; returning here means no key is
            // made for it.
            if (server(s.id) == null) return DetailsNote.KEYS
            val key =
                try {
                    vault.makePeek()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return DetailsNote.KEYS
                }
            val label = drawnLabel(s.entry.label)
            val prompt =
                Prompt(
                    title = label,
                    subtitle = words.detailsPromptSubtitle,
                    prefill = label,
                    stillWanted = {
                        // Still wanted while this server's page is on screen.
                        when (val now = screen) {
                            is Screen.ServerPage -> now.info.tag.id == s.id

                            is Screen.Paired -> now.serverId == s.id

                            else -> false
                        }
                    },
                )
            return when (val r = s.approvals.enrolPeek(key, prompt)) {
                PeekEnrolment.Enrolled -> {
                    val existing = list.get(s.id)
                    // A failed replace gives KEYS, and the finally block then deletes the fresh
                    // key.
                    if (existing != null && server(s.id) != null &&
                        list.replace(existing.with(enrolled = true))
                    ) {
                        // The stored entry is re-read so renamed gets what the list holds, falling
                        // back to the copy just written.
                        server(s.id)?.renamed(list.get(s.id) ?: existing)
                        // Set only after the list records enrolment; any earlier exit leaves it
                        // false and the key is deleted.
                        enrolled = true
                        DetailsNote.ON
                    } else {
                        DetailsNote.KEYS
                    }
                }

                PeekEnrolment.Older -> DetailsNote.OLDER

                PeekEnrolment.Declined -> DetailsNote.CANCELLED

                is PeekEnrolment.Failed ->
                    when (r.why) {
                        ApprovalFailure.UNREACHABLE -> DetailsNote.UNREACHABLE

                        ApprovalFailure.KEYS,
                        ApprovalFailure.KEY_INVALIDATED,
                        ApprovalFailure.NO_BIOMETRIC -> DetailsNote.KEYS

                        else -> DetailsNote.REFUSED
                    }
            }
        } finally {
            // Without a confirmed enrolment no local peek key is kept.
            if (!enrolled) vault.deletePeek()
        }
    }

    private fun noteOf(e: Exception): DetailsNote =
        when (e) {
            is IOException -> DetailsNote.UNREACHABLE

            is SecurityException -> DetailsNote.REFUSED

            else -> DetailsNote.KEYS
        }

    /** Turning details off: the server is asked first, bounded by a timeout; whatever
     *  happens, the local key is deleted, the entry loses its enrolled flag and the
     *  server's notices are cleared. */
    internal suspend fun removeDetails(s: PairedServer): DetailsNote {
        val told =
            try {
                // withTimeoutOrNull yields null after 5000 ms, so a timeout, like a false reply,
                // counts as not told.
                withTimeoutOrNull(5000L) { s.approvals.removePeek() } == true
            } finally {
                vaults.of(s.id).deletePeek()
                val existing = list.get(s.id)
                if (existing != null) {
                    list.replace(existing.with(enrolled = false))
                    server(s.id)?.renamed(list.get(s.id) ?: existing)
                }
                // Pending notices go with the details they concerned.
                notices.clear(s.id)
            }
        // OFF_HERE means the details were removed locally without the server confirming it.
        return if (told) DetailsNote.OFF else DetailsNote.OFF_HERE
    }

}
