/*
 * Drives AppController through its public calls and inspects the screen after each one. The
 * controller is built with in-memory storage, key vaults whose stored keys never load, a fixed
 * clock, constant random bytes, and no push provider. An unconfined dispatcher starts launched
 * work at once in the calling thread. The default keys always decline approval signing, so a
 * pairing stops at the prompt and never reaches a server.
 */
package com.galteno.app.android

import com.galteno.app.core.ApprovalKey
import com.galteno.app.core.B64u
import com.galteno.app.core.Clock
import com.galteno.app.core.DeviceId
import com.galteno.app.core.DeviceKey
import com.galteno.app.core.P256PublicKey
import com.galteno.app.core.PairingFailure
import com.galteno.app.core.PairingFlow
import com.galteno.app.core.PairingRecord
import com.galteno.app.core.PeekKey
import com.galteno.app.core.PhoneKeys
import com.galteno.app.core.Prompt
import com.galteno.app.core.ServerColours
import com.galteno.app.core.ServerEntry
import com.galteno.app.core.SigningDeclined
import com.galteno.app.core.WaitingRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the controller keeps itself: back, the home list, and the screen for each pairing state. */
class AppControllerTest {
    private val org = "123e4567-e89b-12d3-a456-426614174000"
    private val host = "127.0.0.1:8443"
    private val link = "https://$host/phone/pair#v=1&org=$org&tenant=Acme&pairing_id=${"ab".repeat(16)}" +
        "&secret=${B64u.encode(ByteArray(32))}"
    private val id = "0123456789abcdef"
    private val record = PairingRecord("https://$host", org, "Acme", DeviceId(ByteArray(16)), "android")

    /**
     * Save replaces the held list with a Read of what was saved; load returns whatever is held.
     */
    private class Storage(var held: StoredList = StoredList.NoFile) : ServerStorage {
        override fun load() = held
        override fun save(servers: List<ServerEntry>) { held = StoredList.Read(servers) }
    }

    /**
     * Make calls the keys function on every use, so a throwing function turns pairing into a KEYS
     * failure. Load always returns the fixed result given here.
     */
    private class Vault(val keys: () -> PhoneKeys, val loaded: VaultKeys) : KeyVault {
        override fun peekAbsent() = true
        override suspend fun make() = keys()
        override suspend fun makePeek(): PeekKey? = null
        override fun load() = loaded
        override fun peek(): PeekKey? = null
        override fun delete() {}
        override fun deletePeek() {}
    }

    /**
     * A 65-byte key starting with the uncompressed-point byte 4 and filled with n, so the device
     * and approval keys differ.
     */
    private fun point(n: Int) = P256PublicKey(ByteArray(65) { n.toByte() }.also { it[0] = 4 })

    /** Keys whose approval half is always declined by the person. */
    private val declining = PhoneKeys(
        object : DeviceKey {
            override val publicKey = point(1)
            override suspend fun sign(message: ByteArray) = ByteArray(8)
        },
        object : ApprovalKey {
            override val publicKey = point(2)
            // Every approval signature is refused, as a person cancelling the prompt would.
            override suspend fun sign(message: ByteArray, prompt: Prompt): ByteArray = throw SigningDeclined()
        },
    )

    /**
     * An empty list is stored as NoFile, not as an empty Read, and start runs before any test
     * call.
     */
    private fun controller(
        stored: List<ServerEntry> = emptyList(),
        keys: () -> PhoneKeys = { declining },
    ) = AppController(
        CoroutineScope(Dispatchers.Unconfined),
        Storage(if (stored.isEmpty()) StoredList.NoFile else StoredList.Read(stored)),
        object : KeyVaults {
            // Stored servers' keys cannot be read, so they stay listed as unavailable.
            override fun of(id: String): KeyVault = Vault(keys, VaultKeys.Failed)
            override fun sweep(keep: Set<String>) {}
        },
        { _, _ -> error("these tests reach no server") },
        Clock { 1_000L },
        { n -> ByteArray(n) { 7 } },
        "test",
        object : PushSupport {
            override val provider: String? = null
            override suspend fun token(): String? = null
        },
        object : Words {
            override fun pairPromptSubtitle(host: String) = host
            override val pairPromptTitle = "pair"
            override val signInPromptTitle = "sign in"
            override val approvePromptTitle = "approve"
            override val switchPromptTitle = "switch"
            override val sentPromptTitle = "sent"
        },
        "Phone",
        {
            object : PendingPushToken {
                override fun load(): String? = null
                override fun save(token: String) {}
                override fun clear() {}
            }
        },
        object : NotificationAccess {
            override val canAsk = false
            override fun enabled() = true
        },
        mailCrypto = MailCryptoJca,
    ).apply { start() }

    /**
     * A controller with one PAIRED server, whose id the tests open and forget.
     */
    private fun paired() = controller(listOf(ServerEntry(id, record, "Phone", ServerEntry.State.PAIRED, 0L, "Acme", ServerColours.SET[0])))

    @Test
    fun backWalksThePagesAndClosesDialogsFirst() {
        val c = paired()
        assertTrue(c.screen is Screen.Home)
        c.openSettings()
        c.openAppearance()
        // Back from Appearance returns to Settings, and handlesBack reports this first.
        assertTrue(c.handlesBack && c.back())
        assertTrue(c.screen is Screen.Settings)
        c.openDeviceCheck()
        assertTrue(c.back() && c.screen is Screen.Settings)
        c.openServer(id)
        c.askForget()
        // The first back only closes the forget dialog, leaving the server page with confirmForget
        // false. The next two backs walk to Settings, then to Home.
        assertTrue(c.back())
        assertEquals(false, (c.screen as Screen.ServerPage).confirmForget)
        assertTrue(c.back() && c.screen is Screen.Settings)
        assertTrue(c.back() && c.screen is Screen.Home)
    }

    @Test
    fun withNothingPairedBackFromSettingsIsLeftToTheSystem() {
        val c = controller()
        assertEquals(Screen.Start(), c.screen)
        c.openSettings()
        // With nothing paired, back from Settings is not handled, so back returns false.
        assertFalse(c.handlesBack)
        assertFalse(c.back())
    }

    @Test
    fun eachPairingStateGetsItsScreen() {
        val c = controller()
        // Spaces around the link are trimmed before it is read.
        c.scanned(" $link ", fromManual = true)
        assertEquals(Screen.ConfirmHost(host, org, "Phone"), c.screen)
        c.editName(" ")
        // A blank name is refused: the screen stays on ConfirmHost with nameRefused set.
        c.pair()
        assertEquals(true, (c.screen as Screen.ConfirmHost).nameRefused)
        c.editName("Phone")
        // The approval prompt is declined: the same code may be offered again, and back stays here.
        c.pair()
        assertEquals(Screen.ConfirmHost(host, org, "Phone"), c.screen)
        assertTrue(c.handlesBack)
        val a = c.adding!!
        // ShowState returns true while the pairing goes on. A Failed state returns false, clears
        // adding and shows Start with its failure and detail.
        assertTrue(c.showState(a, PairingFlow.State.WaitingForWebsite(record, declining, "fp", 5_000L)))
        assertEquals(Screen.Waiting(host, "Phone", "fp", 5_000L), c.screen)
        assertFalse(c.showState(a, PairingFlow.State.Failed(PairingFailure.EXPIRED, "soon")))
        assertEquals(Screen.Start(PairingFailure.EXPIRED, "soon"), c.screen)
        assertEquals(null, c.adding)
        // Keys that cannot be made end the pairing on the start screen.
        val broken = controller(keys = { throw IllegalStateException("no key store") })
        broken.scanned(link)
        // Here make throws, so pair ends on Start with PairingFailure.KEYS.
        broken.pair()
        assertEquals(Screen.Start(PairingFailure.KEYS), broken.screen)
        // Text that is no pairing code stays in the box, marked.
        broken.scanned("hello", fromManual = true)
        assertEquals(Screen.Manual("hello", notACode = true), broken.screen)
    }

    @Test
    fun homeCarriesNoticesAndListsNewestFirst() {
        val c = paired()
        // An id not among the paired servers gives the SERVER_GONE notice, and the update offer
        // may not show.
        c.openFromNotification("fedcba9876543210", "ab", null, null)
        assertEquals(HomeNotice.SERVER_GONE, (c.screen as Screen.Home).notice)
        assertFalse(c.updateOfferMayShow)
        // A pairing that ends out of sight leaves a card on the next home screen.
        c.scanned(link)
        c.openSettings()
        // A failure while Settings is shown leaves Settings in place; the notice appears only on
        // the next home screen.
        c.showState(c.adding!!, PairingFlow.State.Failed(PairingFailure.EXPIRED))
        assertTrue(c.screen is Screen.Settings)
        c.showHome()
        assertEquals(listOf(PairingEndedNotice(host, PairingFailure.EXPIRED)), (c.screen as Screen.Home).pairingEnded)
        fun request(id: String, at: String) = WaitingRequest(id, at, at, listOf(id))
        val tag = ServerTag(id, "Acme", ServerColours.SET[0])
        val home = Screen.Home(
            listOf(
                HomeServer(tag, HomeList.Loaded(listOf(request("a", "2025-01-01T10:00:00Z")))),
                HomeServer(tag.copy(id = "1111111111111111"), HomeList.Loaded(listOf(request("b", "?"), request("c", "2025-01-01T11:00:00Z")))),
                HomeServer(tag.copy(id = "2222222222222222"), HomeList.Loading),
            ),
        )
        // Entries are merged across servers, latest time first. Request c, one hour after a,
        // leads. Request b, whose time "?" does not parse, comes last. The Loading server adds
        // nothing.
        assertEquals(listOf("c", "a", "b"), home.entries.map { it.request.id })
    }
}
