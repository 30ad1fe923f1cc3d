/*
 * Tests push and notification handling in the running app. Each test pairs through the screens and
 * has the server raise a request. It then hands a data message straight to a messaging service set
 * up by Robolectric and inspects what the NotificationManager holds. A posted notice is found by
 * the tag NoticeProjection.tag builds from the paired server's id and the request id, so
 * noticeOfNewRequest must set serverId before notice is called. Pending intents are opened by
 * reading back the intent Robolectric saved in them, either into QuickActivity or as a new intent
 * to the running MainActivity; outcomes are then read from the server.
 */
package com.galteno.app.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.test.platform.app.InstrumentationRegistry
import com.galteno.app.core.NoticeProjection
import com.galteno.stubs.server.PairingServer
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Notification and push jobs: a wake's notices, the notification window, a notice tap, a new push token. */
class NotificationJobsTest : AppHarness() {
    /**
     * The request's lines. The notice's big text is expected to be them joined by a newline, "Pay
     * 10 EUR\nfor bob".
     */
    private val lines = listOf("Pay 10 EUR", "for bob")
    /**
     * Set only by noticeOfNewRequest from the Paired screen; calling notice before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var serverId: String

    /**
     * Notifications are granted and switched on before MainActivity starts, so a wake can post
     * without any permission dialog.
     */
    override fun beforeStart() = grant(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Yields null when no active notification carries the tag; the allow and decline tests rely on
     * this to see that the notice was removed.
     */
    private fun notice(requestId: String): Notification? =
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications
            .firstOrNull { it.tag == NoticeProjection.tag(serverId, requestId) }?.notification

    /**
     * Robolectric's shadow keeps the intent a PendingIntent was built from, so tests start that
     * intent directly instead of sending the PendingIntent.
     */
    private fun intentOf(p: PendingIntent): Intent = shadowOf(p).savedIntent

    /** Pairs with details in notifications on, raises a quick action and wakes the app by push: its id and notice. */
    private fun noticeOfNewRequest(): Pair<String, Notification> {
        pairWithoutMail()
        tap(Tags.OFFER_YES)
        touchPrompt()
        // Details enrolment finishes after the touch, so this loops until the Paired screen
        // reports DONE; the as? cast gives null on any other screen, and the loop keeps waiting
        // rather than throwing.
        waitUntil(what = "details enrolled") { (controller.screen as? Screen.Paired)?.offer == DetailsOffer.DONE }
        val paired = controller.screen as Screen.Paired
        assertEquals(DetailsNote.ON, paired.note)
        serverId = paired.serverId
        // The request is raised with quick = true, and the quick-window tests below expect the
        // resulting notice to carry ALLOW and DECLINE actions.
        val id = server.raiseAction(lines, quick = true)
        // The wake carries only these two string entries, not the request's lines, so the lines in
        // the notice do not come from this message.
        val wake = Bundle().apply { putString("a2m", "1"); putString("kind", "approval") }
        // No wait follows this call, so the notice must already be posted when onMessageReceived
        // returns, or checkNotNull fails with "no notice posted".
        Robolectric.setupService(A2mMessagingService::class.java).onMessageReceived(RemoteMessage(wake))
        return id to checkNotNull(notice(id)) { "no notice posted" }
    }

    /** Opens the notification window from [n]'s action [act], in front; it closes once the outcome is taken. */
    private fun quickWindow(n: Notification, act: String): QuickActivity {
        // The action is picked by the ACT extra of its saved intent, not by its title; first
        // throws NoSuchElementException if no action matches.
        val action = n.actions.first { extrasOf(intentOf(it.actionIntent))[NotificationIntents.ACT] == act }
        // setup() drives the activity through create, start and resume, and the focus change puts
        // its window in front.
        return Robolectric.buildActivity(QuickActivity::class.java, intentOf(action.actionIntent))
            .setup().windowFocusChanged(true).get()
    }

    @Test fun aPushWakePostsTheRequestAsNotice() {
        val (_, n) = noticeOfNewRequest()
        // If the notice had no big text, the null CharSequence's toString gives "null", so the
        // assertion fails instead of throwing.
        assertEquals(lines.joinToString("\n"), n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }

    @Test fun allowFromTheNotificationWindow() {
        val (id, n) = noticeOfNewRequest()
        val window = quickWindow(n, NotificationIntents.ALLOW)
        // Allowing needs a biometric touch; declining, below, does not.
        touchPrompt()
        // The window finishes itself once the outcome is taken, so isFinishing is the sign that
        // the answer went out.
        waitUntil(what = "window closed") { window.isFinishing }
        assertTrue(server.outcome(id) is PairingServer.Outcome.Approved)
        assertNull(notice(id))
    }

    @Test fun declineFromTheNotificationWindow() {
        val (id, n) = noticeOfNewRequest()
        val window = quickWindow(n, NotificationIntents.DECLINE)
        waitUntil(what = "window closed") { window.isFinishing }
        // Declined is compared by equality because it carries nothing, while Approved is checked
        // by type since it holds an answer.
        assertEquals(PairingServer.Outcome.Declined, server.outcome(id))
        assertNull(notice(id))
    }

    @Test fun aNoticeTapOpensTheRequest() {
        val (id, n) = noticeOfNewRequest()
        // Replays the notice tap as a new intent to the MainActivity already running, on the UI
        // thread.
        compose.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intentOf(n.contentIntent))
        }
        // The screen must be a Request for this very request id, not just any request.
        waitUntil(what = "request opened") { (controller.screen as? Screen.Request)?.requestId == id }
        waitForText(lines[0])
        waitFor(Tags.APPROVE)
    }

    @Test fun aNewPushTokenIsPassedToTheServer() {
        pairWithoutMail()
        // The token contains a colon, which PushTokensTest shows is accepted.
        Robolectric.setupService(A2mMessagingService::class.java).onNewToken("tok-9:new")
        // The server records the token together with its provider, expected here as "fcm".
        waitUntil(what = "token registered") { server.pushToken() == ("fcm" to "tok-9:new") }
    }

    @Test fun withoutDetailsAWakePostsTheWaitingLineThatOpensHome() {
        pairWithoutMail()
        server.raiseAction(lines)
        val wake = Bundle().apply { putString("a2m", "1"); putString("kind", "approval") }
        Robolectric.setupService(A2mMessagingService::class.java).onMessageReceived(RemoteMessage(wake))
        // Without details, a single waiting notice with the fixed id is expected; single throws if
        // there are none or several.
        val n = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
            .single { it.id == ApprovalNotifier.NOTIFICATION_ID }.notification
        assertEquals(ApprovalNotifier.CHANNEL, n.channelId)
        assertEquals(app.getString(R.string.notification_waiting), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Tapping this notice leads to the Home list rather than to a request, since no request id
        // is shown.
        compose.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intentOf(n.contentIntent))
        }
        waitForText(words(Res.string.home_title))
    }
}
