/*
 * Pairs a phone with the stub pairing server through PairingFlow in two ways. One skips the mail
 * check, and the website confirms after comparing fingerprints; the other proves a mailed word
 * after one wrong guess. The flow must go scan, then offer, then withoutMailCheck or prove, then
 * poll until the server confirms. The file also holds fixtures other tests reuse: software keys,
 * one shared HTTP client, a prompt, a wall clock, a flow that keeps its pairing in memory, and
 * pairedPhone.
 */
package com.galteno.app.core

import com.galteno.app.android.MailCryptoJca
import com.galteno.stubs.server.JcaP256
import com.galteno.stubs.server.PairingServer
import io.ktor.client.engine.android.Android
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A software P-256 key standing in for the phone's key store: device and approval key alike. */
internal class SoftKey : DeviceKey, ApprovalKey {
    /**
     * A new key pair per instance, so a phone's device key and approval key differ.
     */
    private val pair = JcaP256.newKeyPair()
    override val publicKey = JcaP256.point(pair.public)
    override suspend fun sign(message: ByteArray) = JcaP256.sign(pair.private, message)
    /**
     * The prompt is ignored; a software key has no user check.
     */
    override suspend fun sign(message: ByteArray, prompt: Prompt) = sign(message)
}

/**
 * Lazy, so the Android engine is built when a test first needs it and then shared.
 */
internal val phoneHttp by lazy { phoneHttpClient(Android.create()) }
internal val phonePrompt = Prompt("Approve", "on the test server", "test server")
internal val wallClock = Clock { System.currentTimeMillis() }

internal fun pairingFlow() = PairingFlow(
    apiFor = { baseUrl, org -> PhoneApi(phoneHttp, baseUrl, org) },
    keyMaker = object : PhoneKeyMaker {
        override suspend fun make() = PhoneKeys(SoftKey(), SoftKey())
    },
    random = Randomness { n -> ByteArray(n).also(SecureRandom()::nextBytes) },
    clock = wallClock,
    app = "0.12.0-test",
    crypto = MailCryptoJca,
    keeper = object : PairingKeeper {
        // Held only in memory, in a new keeper for each flow.
        private var kept: KeptPairing? = null
        override fun keep(kept: KeptPairing) { this.kept = kept }
        override fun read() = kept
    },
)

/** A phone paired with [server] without the mail check, through the pairing flow. */
internal suspend fun pairedPhone(server: PairingServer): PairingFlow.State.Paired {
    val link = server.mintLink()
    val flow = pairingFlow()
    flow.scan(link.text)
    flow.offer("Test phone", phonePrompt)
    flow.withoutMailCheck()
    // Confirming before the poll means the first poll already returns Paired; the cast throws
    // otherwise.
    server.confirm(link.pairingId)
    return flow.poll() as PairingFlow.State.Paired
}

class PairingFlowServerTest {
    @Test
    fun pairsWithoutTheMailCheckOnceTheWebsiteConfirms() = runBlocking<Unit> {
        PairingServer().use { server ->
            val link = server.mintLink()
            val flow = pairingFlow()
            flow.scan(link.text)
            val offered = flow.offer("Test phone", phonePrompt) as PairingFlow.State.NoMailCheck
            // The website shows the same fingerprint as the phone.
            assertEquals(server.fingerprint(link.pairingId), offered.fingerprint)
            assertTrue(flow.withoutMailCheck() is PairingFlow.State.WaitingForWebsite)
            // Not confirmed yet: the phone keeps waiting.
            assertTrue(flow.poll() is PairingFlow.State.WaitingForWebsite)
            server.confirm(link.pairingId)
            val paired = flow.poll() as PairingFlow.State.Paired
            // The fingerprint stored in the session matches the one offered for comparison.
            assertEquals(offered.fingerprint, paired.session!!.deviceFingerprint)
            // Reading the server's accent through the paired record shows that the record's base
            // URL and org reach this server.
            assertEquals(server.accent, PhoneApi(phoneHttp, paired.record.baseUrl, paired.record.org).look())
        }
    }

    @Test
    fun pairsWithTheMailedWordAfterAWrongOne() = runBlocking<Unit> {
        PairingServer().use { server ->
            val link = server.mintLink(mailTo = "owner@example.org")
            val flow = pairingFlow()
            flow.scan(link.text)
            assertEquals("owner@example.org", (flow.offer("Test phone", phonePrompt) as PairingFlow.State.Word).to)
            // A wrong word comes back as Word with wrong set, so the flow can be given another
            // try.
            assertTrue((flow.prove("2345-6789-ABCD") as PairingFlow.State.Word).wrong)
            // Lower-cased, so the mailed word is accepted whatever its case.
            val waiting = flow.prove(server.word(link.pairingId)!!.lowercase()) as PairingFlow.State.WaitingForWebsite
            // The PC key is known once the word is proven, before the website confirms.
            assertEquals(server.pcKey, waiting.pcKey)
            // Proven and acknowledged, but the website has not confirmed yet.
            assertTrue(flow.poll() is PairingFlow.State.WaitingForWebsite)
            server.confirm(link.pairingId)
            assertEquals(server.pcKey, (flow.poll() as PairingFlow.State.Paired).pcKey)
        }
    }
}
