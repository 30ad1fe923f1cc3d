/*
 * Runs ApprovalFlow against the stub pairing server with a phone paired before each test. The
 * tests cover approvals once and for 24 hours, sign-in number matching, organisation switches,
 * sent changes, declines, peek-key enrolment and push registration. Each test raises a request on
 * the server, opens it through the flow, and then checks the outcome the server recorded, not only
 * the flow's state.
 */
package com.galteno.app.core

import com.galteno.stubs.server.PairingServer
import com.galteno.stubs.server.PairingServer.Outcome
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ApprovalFlowServerTest {
    private lateinit var server: PairingServer
    private lateinit var paired: PairingFlow.State.Paired
    private lateinit var api: PhoneApi
    private lateinit var flow: ApprovalFlow
    /**
     * A getter, so each read gives a deadline one minute from that moment for the open calls that
     * need one.
     */
    private val deadline get() = System.currentTimeMillis() + 60_000

    @Before
    fun pair() = runBlocking {
        server = PairingServer()
        paired = pairedPhone(server)
        api = PhoneApi(phoneHttp, paired.record.baseUrl, paired.record.org)
        flow = ApprovalFlow(api, paired.record, paired.keys, wallClock)
    }

    @After
    fun close() = server.close()

    /**
     * Works only after an open call has left the flow in Showing; the cast throws otherwise.
     */
    private suspend fun approveShown() = flow.approve((flow.state as ApprovalFlow.State.Showing).statement, phonePrompt)

    @Test
    fun approvesACallOnceAndFor24Hours() = runBlocking<Unit> {
        val once = server.raiseAction(listOf("Deploy web-1", "to production"), answers = listOf("24h"))
        // Opened without a duration, so the server records the approval as once even though the
        // request also offers 24h.
        flow.open(once)
        val first = approveShown() as ApprovalFlow.State.Approved
        assertEquals(Outcome.Approved("once", first.approvalId), server.outcome(once))
        val day = server.raiseAction(listOf("Restart db-2"), answers = listOf("24h"))
        // Picking 24h from the request's answers is recorded by the server as a 24h approval.
        flow.open(day, "24h")
        val second = approveShown() as ApprovalFlow.State.Approved
        assertEquals(Outcome.Approved("24h", second.approvalId), server.outcome(day))
    }

    @Test
    fun aSignInTakesOnlyTheNumberThePageShows() = runBlocking<Unit> {
        val id = server.raiseSignIn(listOf("Sign-in to the console"), "42")
        // The wrong number gives WrongNumber, so the test reopens the request with 42 before
        // approving.
        assertTrue(flow.openSignIn(id, "17", deadline) is ApprovalFlow.State.WrongNumber)
        flow.openSignIn(id, "42", deadline)
        assertTrue(approveShown() is ApprovalFlow.State.Confirmed)
        assertEquals(Outcome.Approved("42"), server.outcome(id))
    }

    @Test
    fun confirmsAnOrganisationSwitch() = runBlocking<Unit> {
        val id = server.raiseSwitch(listOf("Switch to Example Two"))
        flow.openSwitch(id, deadline)
        assertTrue(approveShown() is ApprovalFlow.State.Confirmed)
        assertEquals(Outcome.Approved(null), server.outcome(id))
    }

    @Test
    fun aConfirmedSentChangeIsTooLateToDecline() = runBlocking<Unit> {
        val id = server.raiseSent("key-rotation", listOf("Rotate the signing key"))
        flow.openSent(id, "key-rotation", deadline)
        assertTrue(approveShown() is ApprovalFlow.State.Confirmed)
        assertEquals(Outcome.Confirmed, server.outcome(id))
        // Once confirmed, declining the same sent change reports TOO_LATE.
        assertEquals(ApprovalFailure.TOO_LATE, (flow.decline(id, RequestKind.SENT) as ApprovalFlow.State.Failed).why)
    }

    @Test
    fun declinesACall() = runBlocking<Unit> {
        val id = server.raiseAction(listOf("Delete the backups"))
        assertTrue(flow.decline(id) is ApprovalFlow.State.Declined)
        assertEquals(Outcome.Declined, server.outcome(id))
        // A declined request no longer appears among the waiting ones.
        assertTrue(flow.waiting().none { it.id == id })
    }

    @Test
    fun enrolsAPeekKeyAndPeeks() = runBlocking<Unit> {
        val id = server.raiseAction(listOf("Deploy web-1"))
        val key = SoftKey()
        // The peek key signs with the same software key whose public half it carries.
        val peek = PeekKey(key.publicKey) { key.sign(it) }
        assertEquals(PeekEnrolment.Enrolled, flow.enrolPeek(peek, phonePrompt))
        assertEquals(listOf("Deploy web-1"), Peeks.fetch(api, paired.record, peek).single { it.id == id }.summary)
    }

    @Test
    fun registersThePushToken() = runBlocking<Unit> {
        // register reports true once the callback has stored the provider and token on the server
        // through setPush.
        assertTrue(PushRegistration("fcm") { provider, token -> flow.setPush(provider, token) }.register("token-1"))
        assertEquals("fcm" to "token-1", server.pushToken())
    }
}
