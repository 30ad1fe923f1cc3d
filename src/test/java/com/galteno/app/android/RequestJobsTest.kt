/*
 * Tests the Home list and the request screens of the running app. Requests are raised on the
 * server before home() pairs, so the first list after pairing already holds them. openEntry waits
 * for a Request screen, and approve taps APPROVE, touches the biometric prompt and waits for the
 * outcome's words. Each test ends by reading the answer the server recorded for its request id, or
 * checks what the screen shows when the list or an open fails.
 */
package com.galteno.app.android

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.galteno.app.core.ApprovalFailure
import com.galteno.stubs.server.PairingServer.Outcome
import org.jetbrains.compose.resources.StringResource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home list and request jobs, through the real screens against the pairing server stand-in. */
class RequestJobsTest : AppHarness() {
    /** Pairs through the screens and ends on Home. */
    private fun home() {
        pairWithoutMail()
        continueHome()
    }

    /** Taps the home entry showing [line]. */
    private fun openEntry(line: String) {
        waitForText(line).performClick()
        // Clicking an entry leaves Home only once the controller's screen becomes a Request.
        waitUntil(what = "request screen") { controller.screen is Screen.Request }
    }

    /** Approves the shown statement with a touch; ends on the [done] words. */
    private fun approve(done: StringResource) {
        tap(Tags.APPROVE)
        touchPrompt()
        waitForText(words(done))
    }

    /** The top edge of the one node showing [text], unclipped, so rows below the fold still differ. */
    private fun top(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().single().positionInRoot.y

    @Test fun homeListsRequestsNewestFirst() {
        // created_at counts whole seconds
        server.raiseAction(listOf("Restart db-1"))
        // Sleeping past a second gives each request a later created_at, so newest-first order is
        // decidable.
        Thread.sleep(1100)
        server.raiseSignIn(listOf("Sign in to the console"), "42")
        Thread.sleep(1100)
        server.raiseSent("mail-change", listOf("New mail address"))
        home()
        waitForText("Restart db-1")
        // A smaller y is higher on screen: newest, then sign-in, then the oldest action.
        assertTrue(top("New mail address") < top("Sign in to the console"))
        assertTrue(top("Sign in to the console") < top("Restart db-1"))
        assertTrue(showsText(words(Res.string.kind_signin)))
        // The sent entry's label is the kind_sent words filled with its kind, "mail-change".
        assertTrue(showsText(words(Res.string.kind_sent, "mail-change")))
    }

    @Test fun approveActionFor24h() {
        val id = server.raiseAction(listOf("Open the vault"), answers = listOf("1h", "24h"))
        home()
        openEntry("Open the vault")
        // Answer buttons are tagged Tags.ANSWER followed by the answer, here "24h".
        tap(Tags.ANSWER + "24h")
        approve(Res.string.request_approved)
        assertEquals("24h", (server.outcome(id) as Outcome.Approved).answer)
    }

    @Test fun approveSignInByNumber() {
        val id = server.raiseSignIn(listOf("Sign in to mail"), "57")
        home()
        openEntry("Sign in to mail")
        // A wrong number, 58, is sent first; only after the wrong-number words does the right one,
        // 57, go through.
        type(Tags.DIGITS, "58")
        tap(Tags.SEND_NUMBER)
        waitForText(words(Res.string.signin_wrong_number))
        type(Tags.DIGITS, "57")
        tap(Tags.SEND_NUMBER)
        approve(Res.string.signin_confirmed)
        // For a sign-in the recorded answer is the number the person typed.
        assertEquals(Outcome.Approved("57"), server.outcome(id))
    }

    @Test fun approveSwitch() {
        val id = server.raiseSwitch(listOf("Switch to Example Two"))
        home()
        openEntry("Switch to Example Two")
        approve(Res.string.switch_on)
        // A switch carries no answer, so the approval records null.
        assertEquals(Outcome.Approved(null), server.outcome(id))
    }

    @Test fun confirmSentChange() {
        val id = server.raiseSent("mail-change", listOf("Forward mail elsewhere"))
        home()
        openEntry("Forward mail elsewhere")
        approve(Res.string.sent_confirmed)
        assertEquals(Outcome.Confirmed, server.outcome(id))
    }

    @Test fun declineAfterConfirming() {
        val id = server.raiseAction(listOf("Delete the backups"))
        home()
        openEntry("Delete the backups")
        waitFor(Tags.APPROVE)
        // The first DECLINE only opens a confirmation, and the server still has Waiting; the
        // second tap declines.
        tap(Tags.DECLINE)
        waitForText(words(Res.string.request_decline_title))
        assertEquals(Outcome.Waiting, server.outcome(id))
        tap(Tags.DECLINE)
        waitForText(words(Res.string.request_declined))
        assertEquals(Outcome.Declined, server.outcome(id))
    }

    @Test fun pullToRefreshShowsANewRequest() {
        server.raiseAction(listOf("Restart db-2"))
        home()
        waitForText("Restart db-2")
        // The list's polls stop, so only the pull can bring the new request.
        compose.runOnUiThread { controller.homeHidden() }
        server.raiseAction(listOf("Rotate the keys"))
        // A downward swipe on the scrollable list is the pull that refreshes it.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitForText("Rotate the keys")
    }

    @Test fun openAgainAfterAFailure() {
        server.raiseAction(listOf("Renew the certificate"))
        home()
        // The next options call is refused, so opening the entry fails and shows the REFUSED text
        // with an open-again button.
        server.refuseNextOptions()
        openEntry("Renew the certificate")
        val again = waitForText(words(Res.string.request_open_again))
        assertTrue(showsText(words(Texts.of(ApprovalFailure.REFUSED))))
        // The second open succeeds and shows the statement with APPROVE.
        again.performClick()
        waitFor(Tags.APPROVE)
        waitForText("Renew the certificate")
    }
}
