/*
 * Posts notices through AndroidWakeNotifier under Robolectric, then reads them back from the
 * NotificationManager by tag. Every request notice sits beside one group summary per server. The
 * content and action intents are unwrapped with shadowOf and decoded by NotificationIntents, so
 * the tests check what a tap would deliver. Each test then takes notices down with remove, a fresh
 * show, or clear.
 */
package com.galteno.app.android

import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galteno.app.core.DeviceId
import com.galteno.app.core.NoticeProjection
import com.galteno.app.core.PairingRecord
import com.galteno.app.core.ServerColours
import com.galteno.app.core.ServerEntry
import com.galteno.app.core.WaitingRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** A paired server stand-in entry with [id] and [label]. */
internal fun pairedEntry(id: String, label: String) = ServerEntry(
    id, PairingRecord("https://localhost", "org", "tenant", DeviceId(ByteArray(16)), "android"),
    "phone", ServerEntry.State.PAIRED, 0, label, ServerColours.SET[0],
)

/** The notices a wake posts for a server's waiting requests, and how they are taken down. */
@RunWith(AndroidJUnit4::class)
class AndroidWakeNotifierTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    // The notifier posts into the same application context whose NotificationManager the
    // assertions read.
    private val notifier = AndroidWakeNotifier(app)
    private val a = pairedEntry("0123456789abcdef", "Alpha")
    private val b = pairedEntry("fedcba9876543210", "Beta")

    // Every id becomes a WaitingRequest with the same two lines, answers once and always, and
    // quick set, so each notice carries the same three actions.
    private fun show(s: ServerEntry, vararg ids: String) = notifier.show(s, ids.map {
        val r = WaitingRequest(it, "2026-01-01T00:00:00Z", "2099-01-01T00:00:00Z", listOf("Pay 10", "for bob"), answers = listOf("once", "always"), quick = true)
        NoticeProjection.of(s, r, 0, true)
    })

    // Notices are compared by tag alone. A server's summary has the tag from
    // NoticeProjection.group, apart from the per-request tags.
    private fun shown() = manager.activeNotifications.map { it.tag }.toSet()
    private fun tag(s: ServerEntry, id: String) = NoticeProjection.tag(s.id, id)
    // The saved intent inside the PendingIntent holds the extras that NotificationIntents decodes.
    private fun extras(p: PendingIntent) = extrasOf(shadowOf(p).savedIntent)

    @Test fun aRequestsNoticeOpensActsAndIsRemoved() {
        show(a, "a1", "b2")
        // Two requests give three notices: one per request, plus the server's summary.
        assertEquals(setOf(tag(a, "a1"), tag(a, "b2"), NoticeProjection.group(a.id)), shown())
        val n = manager.activeNotifications.first { it.tag == tag(a, "a1") }.notification
        assertEquals(NotificationIntents.Open.Request(a.id, "a1", null, null), NotificationIntents.openOf(extras(n.contentIntent)))
        // The actions come in the order allow, always, decline.
        val (allow, always, decline) = n.actions.map { extras(it.actionIntent) }
        // Allow acts at once and carries the lines shown. Always does not act: it opens the
        // request with the answer always. Decline carries no lines.
        assertEquals(NotificationIntents.Act(true, a.id, "a1", listOf("Pay 10", "for bob")), NotificationIntents.actOf(allow))
        assertEquals(NotificationIntents.Open.Request(a.id, "a1", "always", null), NotificationIntents.openOf(always))
        assertEquals(NotificationIntents.Act(false, a.id, "a1", emptyList()), NotificationIntents.actOf(decline))

        // Removing one request leaves the summary, because b2 still waits.
        notifier.remove(a.id, "a1")
        assertEquals(setOf(tag(a, "b2"), NoticeProjection.group(a.id)), shown())
        // The last request of a server takes its summary with it.
        notifier.remove(a.id, "b2")
        assertEquals(emptySet<String>(), shown())
    }

    @Test fun aServersNoticesAreReplacedAndCleared() {
        show(a, "a1", "b2")
        show(b, "c3")
        // A request no longer waiting at the next wake is taken down.
        show(a, "b2")
        assertEquals(setOf(tag(a, "b2"), NoticeProjection.group(a.id), tag(b, "c3"), NoticeProjection.group(b.id)), shown())
        // Clear takes down a's request notices and its summary, and leaves b as it is.
        notifier.clear(a.id)
        assertEquals(setOf(tag(b, "c3"), NoticeProjection.group(b.id)), shown())
    }
}
